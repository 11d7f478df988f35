/*
 * Collects integer codes, one newline char and the "status" key in an interface that also extends
 * MessageTypes, so implementing classes see them all without qualification.
 */
package app.killer;

import as.you.wish.admin.MessageTypes;

/**
 * Constants used by the killer.
 */
public interface KillerConstants extends MessageTypes {
    int CODE_20 = 20;
    int CODE_21 = 21;
    int CODE_22 = 22;
    int CODE_23 = 23;
    int CODE_24 = 24;
    int CODE_25 = 25;
    int CODE_26 = 26;
    int CODE_27 = 27;
    int CODE_28 = 28;
    int CODE_29 = 29;
    /**
     * Values repeat across groups: CODE_P0, CODE_B0 and CODE_Q0 are all 0, and CODE_20 and
     * CODE_D20 are both 20. A value alone does not tell which constant produced it.
     */
    int CODE_P0 = 0;
    int CODE_P1 = 1;
    int CODE_A2 = 2;
    int CODE_B0 = 0;
    int CODE_B1 = 1;
    int CODE_B2 = 2;
    int CODE_B3 = 3;
    int CODE_Q0 = 0;
    int CODE_Q1 = 1;
    int CODE_C2 = 2;
    int CODE_D20 = 20;
    int CODE_D21 = 21;
    int CODE_D22 = 22;
    int CODE_30 = 30;
    int CODE_NEG20 = -20;
    int CODE_E1 = 1;
    int CODE_E2 = 2;
    int CODE_E3 = 3;
    int CODE_E4 = 4;
    int CODE_F1 = 1;
    int CODE_F2 = 2;
    int CODE_F20 = 20;
    int CODE_G1 = 1;
    int CODE_G2 = 2;
    int CODE_H1 = 1;
    int CODE_I1 = 1;
    int CODE_I2 = 2;
    int CODE_I3 = 3;
    int CODE_J1 = 1;
    int CODE_J2 = 2;
    int CODE_J4 = 4;
    int CODE_K1 = 1;
    int CODE_K2 = 2;
    int CODE_K3 = 3;
    int CODE_L10 = 10;
    int CODE_L11 = 11;
    int CODE_L12 = 12;

    int CODE_M21 = 21;
    int CODE_M22 = 22;
    int CODE_M23 = 23;
    int CODE_M24 = 24;
    int CODE_M25 = 25;
    int CODE_M26 = 26;
    /**
     * Unlike the others, this one is a char rather than an int.
     */
    char CODE_M10 = '\n';
    String STATUS_KEY = "status";

}
