// Stand-in for the cloud backend client's filter class F (no registry serves the client).
package com.google.cloud.backend.android;

/** Filter operators. */
public class F {

    public enum Op {
        EQ
    }
}
