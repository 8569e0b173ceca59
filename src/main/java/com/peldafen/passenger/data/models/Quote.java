package com.peldafen.passenger.data.models;

/**
 * Price quote a ride can refer to.
 */
public class Quote extends Model {
}
