/*
 * Declares an empty class that holds no state and has no behavior.
 */
package com.peldafen.passenger.data.managers;

public class DBManager {}
