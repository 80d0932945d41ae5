/*
 * Stand-in for the Amazon In-App Purchasing SDK v2 (com.amazon.device.iap.model), which no
 * registry serves.
 */
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
