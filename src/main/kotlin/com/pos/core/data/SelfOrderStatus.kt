/*
 * Defines the three states a self-order can have: new, accepted, rejected.
 */
package com.pos.core.data

enum class SelfOrderStatus { NEW, ACCEPTED, REJECTED }
