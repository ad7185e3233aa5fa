/*
 * Subtracts a fixed amount from an int and clamps the result at zero, for use in atomic counter
 * updates.
 */
package com.veldano.server.stream;

import java.util.function.IntUnaryOperator;

/**
 * Lambda helper
 */
class DecrementOperator implements IntUnaryOperator {

    final ConnectionCleanupTask owner;
    final int amount;

    DecrementOperator(ConnectionCleanupTask instance, int count) {
        owner = instance;
        amount = count;
    }

    @Override
    public int applyAsInt(int prev) {
        // For example, prev 3 and amount 5 give 0.
        return Math.max(prev - amount, 0);
    }
    
}
