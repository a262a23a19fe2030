/*
 * Holds one public int constant shared by the receiver package; the class is final.
 */
package com.brinoza.deploy.receiver;

public final class ReceiverConstants {
    public static final int VALUE = 42;
}
