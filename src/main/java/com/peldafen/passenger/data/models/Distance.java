package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * Distance part of an Eta.
 */
public class Distance implements Serializable {
}
