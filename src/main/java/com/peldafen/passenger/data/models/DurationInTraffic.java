package com.peldafen.passenger.data.models;

import java.io.Serializable;

/**
 * Duration of an Eta in the current traffic.
 */
public class DurationInTraffic implements Serializable {
}
