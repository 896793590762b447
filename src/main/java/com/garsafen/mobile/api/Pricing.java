package com.garsafen.mobile.api;

/**
 * The pricing of the merchant's services.
 */
public interface Pricing {
}
