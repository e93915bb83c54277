/*
 * Holds two kinds of static tables: int constants that each name a zero-based position, and int
 * arrays of attribute resource ids. The INDEX_ constants are compile-time constants. The ATTRS_
 * arrays are blank finals, filled once by the static initializer when the class is first
 * initialized. Nothing in the code ties a constant to an array, so whoever pairs them must keep
 * the position inside that array's length. The class is abstract and has no instance members, so
 * it is used only through its static fields.
 */
package app.resources;

/**
 * Attribute resource id arrays and the index constants used to read values from them.
 */
public abstract class ResourceIds
{
    /**
     * Every INDEX_ field is a static final int set from a literal, so it is a compile-time
     * constant. The compiler copies its value into each class that reads it. Reading one does not
     * initialize this class, and after a value changes, every user must be recompiled or it keeps
     * the old number. Many names share a value: 0, for example, is held by INDEX_A3, INDEX_B1,
     * INDEX_D7 and others. Each is a separate constant, so editing one leaves the rest as they
     * are.
     */
    public static final int INDEX_A0 = 12;
    /**
     * Equal to INDEX_A0 by value only. The two are unrelated fields, and changing either one does
     * not move the other.
     */
    public static final int INDEX_A2 = 12;
    public static final int INDEX_A3 = 0;
    public static final int INDEX_A4 = 4;
    public static final int INDEX_A5 = 7;
    /**
     * The uppercase 6-suffix names run from INDEX_A6 = 23 to INDEX_Z6 = 48 with no gap. Together
     * with INDEX_d6 = 0 through INDEX_z6 = 22, the series covers every position from 0 to 48. Any
     * array read with the whole series must therefore hold at least 49 entries.
     */
    public static final int INDEX_A6 = 23;
    public static final int INDEX_A7 = 2;
    /**
     * The uppercase 0-suffix names climb by one from INDEX_A0 = 12 to INDEX_Z0 = 37. INDEX_o0 = 0
     * through INDEX_z0 = 11 fill the positions below 12.
     */
    public static final int INDEX_B0 = 13;
    public static final int INDEX_B1 = 0;
    public static final int INDEX_B2 = 13;
    public static final int INDEX_B3 = 1;
    public static final int INDEX_B4 = 5;
    public static final int INDEX_B5 = 8;
    public static final int INDEX_B6 = 24;
    public static final int INDEX_C0 = 14;
    public static final int INDEX_C1 = 1;
    public static final int INDEX_C2 = 14;
    public static final int INDEX_C4 = 6;
    public static final int INDEX_C5 = 9;
    public static final int INDEX_C6 = 25;
    public static final int INDEX_D0 = 15;
    public static final int INDEX_D2 = 15;
    public static final int INDEX_D4 = 7;
    public static final int INDEX_D6 = 26;
    public static final int INDEX_D7 = 0;
    public static final int INDEX_E0 = 16;
    public static final int INDEX_E2 = 16;
    public static final int INDEX_E3 = 0;
    public static final int INDEX_E4 = 8;
    public static final int INDEX_E6 = 27;
    public static final int INDEX_E7 = 1;
    public static final int INDEX_F0 = 17;
    public static final int INDEX_F1 = 0;
    public static final int INDEX_F2 = 19;
    public static final int INDEX_F3 = 1;
    public static final int INDEX_F4 = 9;
    public static final int INDEX_F6 = 28;
    public static final int INDEX_F7 = 2;
    public static final int INDEX_G0 = 18;
    public static final int INDEX_G2 = 20;
    public static final int INDEX_G3 = 2;
    public static final int INDEX_G6 = 29;
    public static final int INDEX_G7 = 3;
    public static final int INDEX_H0 = 19;
    public static final int INDEX_H2 = 21;
    public static final int INDEX_H6 = 30;
    public static final int INDEX_H7 = 4;
    public static final int INDEX_I0 = 20;
    public static final int INDEX_I3 = 0;
    public static final int INDEX_I4 = 2;
    public static final int INDEX_I6 = 31;
    public static final int INDEX_I7 = 5;
    public static final int INDEX_J0 = 21;
    public static final int INDEX_J2 = 0;
    public static final int INDEX_J3 = 1;
    public static final int INDEX_J4 = 3;
    public static final int INDEX_J6 = 32;
    public static final int INDEX_J7 = 6;
    /**
     * The single-letter uppercase names INDEX_K through INDEX_Z hold 0 through 15, one step per
     * letter, with no repeats. Inserting a value into this run would mean renumbering every later
     * name to keep the order.
     */
    public static final int INDEX_K = 0;
    public static final int INDEX_K0 = 22;
    public static final int INDEX_K1 = 0;
    public static final int INDEX_K2 = 1;
    public static final int INDEX_K3 = 2;
    public static final int INDEX_K4 = 4;
    public static final int INDEX_K6 = 33;
    public static final int INDEX_K7 = 7;
    public static final int INDEX_L = 1;
    public static final int INDEX_L0 = 23;
    public static final int INDEX_L1 = 1;
    public static final int INDEX_L2 = 2;
    public static final int INDEX_L4 = 5;
    public static final int INDEX_L6 = 34;
    public static final int INDEX_L7 = 8;
    public static final int INDEX_M = 2;
    public static final int INDEX_M0 = 24;
    public static final int INDEX_M1 = 2;
    public static final int INDEX_M2 = 3;
    public static final int INDEX_M4 = 6;
    public static final int INDEX_M6 = 35;
    public static final int INDEX_N = 3;
    public static final int INDEX_N0 = 25;
    public static final int INDEX_N3 = 0;
    public static final int INDEX_N5 = 0;
    public static final int INDEX_N6 = 36;
    public static final int INDEX_O = 4;
    public static final int INDEX_O0 = 26;
    public static final int INDEX_O2 = 1;
    public static final int INDEX_O3 = 1;
    public static final int INDEX_O4 = 0;
    public static final int INDEX_O5 = 1;
    public static final int INDEX_O6 = 37;
    public static final int INDEX_P = 5;
    public static final int INDEX_P0 = 27;
    public static final int INDEX_P2 = 2;
    public static final int INDEX_P3 = 2;
    public static final int INDEX_P4 = 2;
    public static final int INDEX_P5 = 2;
    public static final int INDEX_P6 = 38;
    public static final int INDEX_Q = 6;
    public static final int INDEX_Q0 = 28;
    public static final int INDEX_Q2 = 3;
    public static final int INDEX_Q3 = 3;
    public static final int INDEX_Q4 = 3;
    public static final int INDEX_Q5 = 3;
    public static final int INDEX_Q6 = 39;
    public static final int INDEX_R = 7;
    public static final int INDEX_R0 = 29;
    public static final int INDEX_R2 = 4;
    public static final int INDEX_R3 = 4;
    public static final int INDEX_R4 = 4;
    public static final int INDEX_R5 = 4;
    public static final int INDEX_R6 = 40;
    public static final int INDEX_S = 8;
    public static final int INDEX_S0 = 30;
    public static final int INDEX_S2 = 5;
    public static final int INDEX_S4 = 5;
    public static final int INDEX_S5 = 5;
    public static final int INDEX_S6 = 41;
    public static final int INDEX_T = 9;
    public static final int INDEX_T0 = 31;
    public static final int INDEX_T2 = 7;
    public static final int INDEX_T4 = 6;
    public static final int INDEX_T5 = 6;
    public static final int INDEX_T6 = 42;
    public static final int INDEX_U = 10;
    public static final int INDEX_U0 = 32;
    public static final int INDEX_U2 = 8;
    public static final int INDEX_U4 = 7;
    public static final int INDEX_U5 = 7;
    public static final int INDEX_U6 = 43;
    public static final int INDEX_V = 11;
    public static final int INDEX_V0 = 33;
    public static final int INDEX_V2 = 9;
    public static final int INDEX_V4 = 8;
    public static final int INDEX_V5 = 8;
    public static final int INDEX_V6 = 44;
    public static final int INDEX_W = 12;
    public static final int INDEX_W0 = 34;
    public static final int INDEX_W2 = 10;
    public static final int INDEX_W4 = 9;
    public static final int INDEX_W5 = 9;
    public static final int INDEX_W6 = 45;
    public static final int INDEX_X = 13;
    public static final int INDEX_X0 = 35;
    public static final int INDEX_X4 = 10;
    public static final int INDEX_X5 = 10;
    public static final int INDEX_X6 = 46;
    public static final int INDEX_Y = 14;
    public static final int INDEX_Y0 = 36;
    public static final int INDEX_Y2 = 0;
    public static final int INDEX_Y4 = 11;
    public static final int INDEX_Y5 = 12;
    public static final int INDEX_Y6 = 47;
    public static final int INDEX_Z = 15;
    public static final int INDEX_Z0 = 37;
    public static final int INDEX_Z2 = 1;
    public static final int INDEX_Z4 = 12;
    public static final int INDEX_Z5 = 14;
    public static final int INDEX_Z6 = 48;
    /**
     * The lowercase 0-suffix names run 16 to 21 for INDEX_a0 through INDEX_f0 and then jump to 23
     * at INDEX_g0. Their values overlap those of INDEX_E0 through INDEX_L0, which is harmless
     * because each constant is read on its own.
     */
    public static final int INDEX_a0 = 16;
    public static final int INDEX_a1 = 39;
    public static final int INDEX_a3 = 2;
    public static final int INDEX_a5 = 13;
    /**
     * The lowercase 7-suffix names start here at 49 and rise by one per letter. The run goes up to
     * INDEX_m7 = 61, jumps to INDEX_n7 = 64, then continues to INDEX_w7 = 73.
     */
    public static final int INDEX_a7 = 49;
    public static final int INDEX_b0 = 17;
    public static final int INDEX_b1 = 40;
    public static final int INDEX_b3 = 3;
    public static final int INDEX_b5 = 14;
    /**
     * Shares the value 0 with INDEX_d6, which starts the gap-free 6-suffix run.
     */
    public static final int INDEX_b6 = 0;
    public static final int INDEX_b7 = 50;
    public static final int INDEX_c0 = 18;
    public static final int INDEX_c1 = 41;
    public static final int INDEX_c3 = 4;
    public static final int INDEX_c5 = 15;
    public static final int INDEX_c7 = 51;
    public static final int INDEX_d0 = 19;
    public static final int INDEX_d3 = 5;
    public static final int INDEX_d5 = 16;
    public static final int INDEX_d6 = 0;
    public static final int INDEX_d7 = 52;
    public static final int INDEX_e0 = 20;
    public static final int INDEX_e3 = 6;
    public static final int INDEX_e5 = 17;
    public static final int INDEX_e6 = 1;
    public static final int INDEX_e7 = 53;
    public static final int INDEX_f0 = 21;
    public static final int INDEX_f3 = 7;
    public static final int INDEX_f5 = 18;
    public static final int INDEX_f6 = 2;
    public static final int INDEX_f7 = 54;
    public static final int INDEX_g0 = 23;
    public static final int INDEX_g1 = 0;
    public static final int INDEX_g2 = 0;
    public static final int INDEX_g3 = 8;
    public static final int INDEX_g5 = 19;
    public static final int INDEX_g6 = 3;
    public static final int INDEX_g7 = 55;
    public static final int INDEX_h1 = 1;
    public static final int INDEX_h2 = 1;
    public static final int INDEX_h3 = 9;
    public static final int INDEX_h5 = 20;
    public static final int INDEX_h6 = 4;
    public static final int INDEX_h7 = 56;
    public static final int INDEX_i2 = 2;
    public static final int INDEX_i5 = 21;
    public static final int INDEX_i6 = 5;
    public static final int INDEX_i7 = 57;
    public static final int INDEX_j1 = 0;
    public static final int INDEX_j2 = 3;
    public static final int INDEX_j5 = 22;
    public static final int INDEX_j6 = 6;
    public static final int INDEX_j7 = 58;
    public static final int INDEX_k1 = 1;
    public static final int INDEX_k2 = 4;
    public static final int INDEX_k3 = 0;
    public static final int INDEX_k5 = 23;
    public static final int INDEX_k6 = 7;
    public static final int INDEX_k7 = 59;
    /**
     * INDEX_l through INDEX_t form another single-letter run, from 0 to 8 in letter order.
     * INDEX_w, INDEX_x and INDEX_y start a third run at 0.
     */
    public static final int INDEX_l = 0;
    public static final int INDEX_l0 = 0;
    public static final int INDEX_l1 = 2;
    public static final int INDEX_l2 = 5;
    public static final int INDEX_l3 = 1;
    public static final int INDEX_l4 = 0;
    public static final int INDEX_l5 = 24;
    public static final int INDEX_l6 = 8;
    public static final int INDEX_l7 = 60;
    public static final int INDEX_m = 1;
    public static final int INDEX_m2 = 6;
    public static final int INDEX_m3 = 2;
    public static final int INDEX_m5 = 25;
    public static final int INDEX_m6 = 9;
    public static final int INDEX_m7 = 61;
    public static final int INDEX_n = 2;
    public static final int INDEX_n3 = 3;
    public static final int INDEX_n5 = 26;
    public static final int INDEX_n6 = 10;
    /**
     * Positions 62 and 63 are taken by no 7-suffix name, since INDEX_m7 is 61 and this is 64. A
     * reading at 64 still needs an array of at least 65 entries.
     */
    public static final int INDEX_n7 = 64;
    public static final int INDEX_o = 3;
    public static final int INDEX_o0 = 0;
    public static final int INDEX_o2 = 0;
    public static final int INDEX_o3 = 4;
    public static final int INDEX_o5 = 27;
    public static final int INDEX_o6 = 11;
    public static final int INDEX_o7 = 65;
    public static final int INDEX_p = 4;
    public static final int INDEX_p0 = 1;
    public static final int INDEX_p2 = 1;
    public static final int INDEX_p3 = 6;
    public static final int INDEX_p4 = 0;
    public static final int INDEX_p5 = 28;
    public static final int INDEX_p6 = 12;
    public static final int INDEX_p7 = 66;
    public static final int INDEX_q = 5;
    public static final int INDEX_q0 = 2;
    public static final int INDEX_q2 = 2;
    public static final int INDEX_q3 = 7;
    public static final int INDEX_q5 = 29;
    public static final int INDEX_q6 = 13;
    public static final int INDEX_q7 = 67;
    public static final int INDEX_r = 6;
    public static final int INDEX_r0 = 3;
    public static final int INDEX_r2 = 3;
    public static final int INDEX_r3 = 8;
    public static final int INDEX_r6 = 14;
    public static final int INDEX_r7 = 68;
    public static final int INDEX_s = 7;
    public static final int INDEX_s0 = 4;
    public static final int INDEX_s2 = 4;
    public static final int INDEX_s3 = 9;
    public static final int INDEX_s4 = 0;
    public static final int INDEX_s6 = 15;
    public static final int INDEX_s7 = 69;
    public static final int INDEX_t = 8;
    public static final int INDEX_t0 = 5;
    public static final int INDEX_t2 = 5;
    public static final int INDEX_t3 = 10;
    public static final int INDEX_t5 = 0;
    public static final int INDEX_t6 = 16;
    public static final int INDEX_t7 = 70;
    public static final int INDEX_u0 = 6;
    public static final int INDEX_u2 = 6;
    public static final int INDEX_u5 = 1;
    public static final int INDEX_u6 = 17;
    public static final int INDEX_u7 = 71;
    public static final int INDEX_v0 = 7;
    public static final int INDEX_v2 = 7;
    public static final int INDEX_v5 = 2;
    public static final int INDEX_v6 = 18;
    public static final int INDEX_v7 = 72;
    public static final int INDEX_w = 0;
    public static final int INDEX_w0 = 8;
    public static final int INDEX_w2 = 8;
    public static final int INDEX_w4 = 0;
    public static final int INDEX_w5 = 3;
    public static final int INDEX_w6 = 19;
    /**
     * 73 is the largest position any constant here names. Only arrays with 74 or more entries can
     * be read at it. ATTRS_c6 has exactly 74 entries, so 73 is its last valid slot; one more
     * constant past this would fall outside ATTRS_c6.
     */
    public static final int INDEX_w7 = 73;
    public static final int INDEX_x = 1;
    public static final int INDEX_x0 = 9;
    public static final int INDEX_x2 = 9;
    public static final int INDEX_x3 = 0;
    public static final int INDEX_x4 = 1;
    public static final int INDEX_x5 = 4;
    public static final int INDEX_x6 = 20;
    public static final int INDEX_y = 2;
    public static final int INDEX_y0 = 10;
    public static final int INDEX_y2 = 10;
    public static final int INDEX_y3 = 1;
    public static final int INDEX_y4 = 2;
    public static final int INDEX_y5 = 5;
    public static final int INDEX_y6 = 21;
    public static final int INDEX_y7 = 0;
    public static final int INDEX_z0 = 11;
    public static final int INDEX_z2 = 11;
    public static final int INDEX_z4 = 3;
    public static final int INDEX_z5 = 6;
    public static final int INDEX_z6 = 22;
    public static final int INDEX_z7 = 1;
    /**
     * The ATTRS_ fields are blank finals, so the compiler requires the static block to assign each
     * exactly once. Unlike the INDEX_ constants, they are not compile-time constants, so the first
     * read of any of them runs the static initializer. The final modifier fixes only the
     * reference: the elements stay writable, and every reader sees the same array object.
     */
    public static final int[] ATTRS_a;
    public static final int[] ATTRS_b;
    public static final int[] ATTRS_c;
    public static final int[] ATTRS_d;
    public static final int[] ATTRS_e;
    public static final int[] ATTRS_f;
    public static final int[] ATTRS_g;
    public static final int[] ATTRS_h;
    public static final int[] ATTRS_i;
    public static final int[] ATTRS_j;
    public static final int[] ATTRS_k;
    public static final int[] ATTRS_u;
    public static final int[] ATTRS_v;
    public static final int[] ATTRS_z;
    public static final int[] ATTRS_A;
    public static final int[] ATTRS_B;
    public static final int[] ATTRS_C;
    public static final int[] ATTRS_D;
    public static final int[] ATTRS_E;
    public static final int[] ATTRS_F;
    public static final int[] ATTRS_G;
    public static final int[] ATTRS_H;
    public static final int[] ATTRS_I;
    public static final int[] ATTRS_J;
    public static final int[] ATTRS_h0;
    public static final int[] ATTRS_i0;
    public static final int[] ATTRS_j0;
    public static final int[] ATTRS_k0;
    public static final int[] ATTRS_m0;
    public static final int[] ATTRS_n0;
    public static final int[] ATTRS_d1;
    public static final int[] ATTRS_e1;
    public static final int[] ATTRS_f1;
    public static final int[] ATTRS_i1;
    public static final int[] ATTRS_m1;
    public static final int[] ATTRS_n1;
    public static final int[] ATTRS_o1;
    public static final int[] ATTRS_p1;
    public static final int[] ATTRS_q1;
    public static final int[] ATTRS_r1;
    public static final int[] ATTRS_s1;
    public static final int[] ATTRS_t1;
    public static final int[] ATTRS_u1;
    public static final int[] ATTRS_v1;
    public static final int[] ATTRS_w1;
    public static final int[] ATTRS_x1;
    public static final int[] ATTRS_y1;
    public static final int[] ATTRS_z1;
    public static final int[] ATTRS_A1;
    public static final int[] ATTRS_D1;
    public static final int[] ATTRS_E1;
    public static final int[] ATTRS_G1;
    public static final int[] ATTRS_H1;
    public static final int[] ATTRS_I1;
    public static final int[] ATTRS_J1;
    public static final int[] ATTRS_N1;
    public static final int[] ATTRS_O1;
    public static final int[] ATTRS_P1;
    public static final int[] ATTRS_Q1;
    public static final int[] ATTRS_R1;
    public static final int[] ATTRS_S1;
    public static final int[] ATTRS_T1;
    public static final int[] ATTRS_U1;
    public static final int[] ATTRS_V1;
    public static final int[] ATTRS_W1;
    public static final int[] ATTRS_X1;
    public static final int[] ATTRS_Y1;
    public static final int[] ATTRS_Z1;
    public static final int[] ATTRS_a2;
    public static final int[] ATTRS_b2;
    public static final int[] ATTRS_c2;
    public static final int[] ATTRS_d2;
    public static final int[] ATTRS_e2;
    public static final int[] ATTRS_f2;
    public static final int[] ATTRS_n2;
    public static final int[] ATTRS_I2;
    public static final int[] ATTRS_N2;
    public static final int[] ATTRS_X2;
    public static final int[] ATTRS_i3;
    public static final int[] ATTRS_j3;
    public static final int[] ATTRS_u3;
    public static final int[] ATTRS_v3;
    public static final int[] ATTRS_w3;
    public static final int[] ATTRS_z3;
    public static final int[] ATTRS_C3;
    public static final int[] ATTRS_D3;
    public static final int[] ATTRS_H3;
    public static final int[] ATTRS_L3;
    public static final int[] ATTRS_M3;
    public static final int[] ATTRS_S3;
    public static final int[] ATTRS_T3;
    public static final int[] ATTRS_U3;
    public static final int[] ATTRS_V3;
    public static final int[] ATTRS_W3;
    public static final int[] ATTRS_X3;
    public static final int[] ATTRS_Y3;
    public static final int[] ATTRS_Z3;
    public static final int[] ATTRS_a4;
    public static final int[] ATTRS_b4;
    public static final int[] ATTRS_c4;
    public static final int[] ATTRS_d4;
    public static final int[] ATTRS_e4;
    public static final int[] ATTRS_f4;
    public static final int[] ATTRS_g4;
    public static final int[] ATTRS_h4;
    public static final int[] ATTRS_i4;
    public static final int[] ATTRS_j4;
    public static final int[] ATTRS_k4;
    public static final int[] ATTRS_m4;
    public static final int[] ATTRS_n4;
    public static final int[] ATTRS_o4;
    public static final int[] ATTRS_q4;
    public static final int[] ATTRS_r4;
    public static final int[] ATTRS_t4;
    public static final int[] ATTRS_u4;
    public static final int[] ATTRS_v4;
    public static final int[] ATTRS_G4;
    public static final int[] ATTRS_H4;
    public static final int[] ATTRS_N4;
    public static final int[] ATTRS_r5;
    public static final int[] ATTRS_s5;
    public static final int[] ATTRS_D5;
    public static final int[] ATTRS_E5;
    public static final int[] ATTRS_F5;
    public static final int[] ATTRS_G5;
    public static final int[] ATTRS_H5;
    public static final int[] ATTRS_I5;
    public static final int[] ATTRS_J5;
    public static final int[] ATTRS_K5;
    public static final int[] ATTRS_L5;
    public static final int[] ATTRS_M5;
    public static final int[] ATTRS_a6;
    public static final int[] ATTRS_c6;
    public static final int[] ATTRS_x7;
    public static final int[] ATTRS_B7;
    public static final int[] ATTRS_C7;
    public static final int[] ATTRS_M7;
    public static final int[] ATTRS_N7;
    public static final int[] ATTRS_O7;
    public static final int[] ATTRS_P7;
    public static final int[] ATTRS_Q7;
    public static final int[] ATTRS_R7;
    public static final int[] ATTRS_S7;
    
    static {
        // Runs once, on first initialization of the class, assigning each array in the order
        // written. ATTRS_a holds 29 ids in ascending order, so valid positions are 0 to 28, and a
        // position of 29 or more throws ArrayIndexOutOfBoundsException. Ids below 2130968578 and
        // ids from 2130968578 up both occur across these arrays. Where both occur in one array,
        // the smaller ones come first, as in ATTRS_k and ATTRS_D.
        ATTRS_a = new int[] { 2130968655, 2130968662, 2130968663, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968968, 2130968995, 2130968996, 2130969030, 2130969155, 2130969163, 2130969169, 2130969170, 2130969174, 2130969195, 2130969221, 2130969352, 2130969487, 2130969542, 2130969561, 2130969562, 2130969695, 2130969699, 2130969843, 2130969857 };
        // A one-entry array: only position 0 is valid here. The same id is also the first entry of
        // ATTRS_v1, ATTRS_a2 and ATTRS_e4.
        ATTRS_b = new int[] { 16842931 };
        // One entry, so only position 0 reads. The same id sits at position 0 of ATTRS_j0 but at
        // position 11 of ATTRS_q1, so an id's slot depends on the array that holds it.
        ATTRS_c = new int[] { 16843071 };
        // A zero-length array: it has no valid position, and any index read throws. ATTRS_z is
        // built the same way but is a separate object, so the two compare unequal with ==.
        ATTRS_d = new int[0];
        // Shows that shared ids do not share positions. The id 2130969155 is at position 3 here,
        // but at position 13 in ATTRS_a (after 8655, 8662, 8663, 8922 through 8927, 8968, 8995,
        // 8996 and 9030). An index meant for one array cannot be reused for the other.
        ATTRS_e = new int[] { 2130968655, 2130968662, 2130968825, 2130969155, 2130969699, 2130969857 };
        // Two entries, so valid positions are 0 and 1.
        ATTRS_f = new int[] { 2130969061, 2130969202 };
        // Eight ascending entries, valid positions 0 to 7. The first is from the lower id range
        // and the other seven are from the upper one.
        ATTRS_g = new int[] { 16842994, 2130968730, 2130968733, 2130969340, 2130969341, 2130969483, 2130969634, 2130969642 };
        // Holds the same six values, in the same order, as ATTRS_F5. The two arrays are still
        // distinct objects, so writing into one does not change the other.
        ATTRS_h = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        // The id 16843161 is at position 1 here, at position 0 in ATTRS_j, and is the only entry
        // of ATTRS_G5.
        ATTRS_i = new int[] { 16842960, 16843161 };
        ATTRS_j = new int[] { 16843161, 16843849, 16843850, 16843851 };
        // Nine entries: three from the lower range at positions 0 to 2, then six from the upper
        // range at 3 to 8. The id 2130969030 at position 3 is the only entry of ATTRS_y1 and also
        // occurs in many other arrays.
        ATTRS_k = new int[] { 16842964, 16843919, 16844096, 2130969030, 2130969062, 2130969329, 2130969330, 2130969331, 2130969685 };
        ATTRS_u = new int[] { 2130969676, 2130969677, 2130969681, 2130969682 };
        ATTRS_v = new int[] { 2130969325, 2130969326, 2130969327 };
        // Empty like ATTRS_d, and a separate object from it, so no position reads from it.
        ATTRS_z = new int[0];
        ATTRS_A = new int[] { 16843033, 2130969665, 2130969840, 2130969841 };
        ATTRS_B = new int[] { 16843074, 2130969834, 2130969835, 2130969836 };
        ATTRS_C = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };
        // Twenty-two ascending entries, valid positions 0 to 21. Its last four ids (2130969132,
        // 2130969141, 2130969749, 2130969804) are also the last four of ATTRS_M5. There they sit
        // at positions 12 to 15 rather than 18 to 21.
        ATTRS_D = new int[] { 16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969008, 2130969009, 2130969010, 2130969011, 2130969013, 2130969014, 2130969015, 2130969016, 2130969034, 2130969096, 2130969132, 2130969141, 2130969250, 2130969333, 2130969749, 2130969804 };
        // The longest array here, with more than 100 entries, so every position named by an INDEX_
        // constant, up to 73, falls inside it. Its two lower-range ids come first, at positions 0
        // and 1.
        ATTRS_E = new int[] { 16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968616, 2130968620, 2130968621, 2130968622, 2130968623, 2130968646, 2130968703, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968735, 2130968736, 2130968771, 2130968782, 2130968838, 2130968839, 2130968844, 2130968846, 2130968847, 2130968848, 2130968849, 2130968877, 2130968879, 2130968904, 2130968937, 2130968986, 2130968991, 2130968992, 2130968998, 2130969003, 2130969021, 2130969022, 2130969026, 2130969027, 2130969029, 2130969169, 2130969188, 2130969336, 2130969337, 2130969338, 2130969339, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969517, 2130969518, 2130969519, 2130969541, 2130969543, 2130969569, 2130969571, 2130969572, 2130969573, 2130969599, 2130969604, 2130969606, 2130969607, 2130969653, 2130969654, 2130969712, 2130969772, 2130969774, 2130969775, 2130969776, 2130969778, 2130969779, 2130969780, 2130969781, 2130969792, 2130969793, 2130969860, 2130969861, 2130969863, 2130969864, 2130969913, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935, 2130969936, 2130969937 };
        ATTRS_F = new int[] { 2130968644, 2130968656, 2130968666, 2130968667, 2130968668, 2130968669, 2130968670, 2130968672, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130969171, 2130969172, 2130969249, 2130969413, 2130969417, 2130969494, 2130969496, 2130969911, 2130969912 };
        ATTRS_G = new int[] { 16843065, 2130969160, 2130969196, 2130969201, 2130969427, 2130969625, 2130969627, 2130969872, 2130969875, 2130969882 };
        ATTRS_H = new int[] { 2130968618, 2130968664, 2130969030, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969164, 2130969422, 2130969486, 2130969509, 2130969511, 2130969512, 2130969583 };
        ATTRS_I = new int[] { 16843072, 2130968912, 2130969215, 2130969611, 2130969619 };
        ATTRS_J = new int[] { 16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968690, 2130968691, 2130968692, 2130968693, 2130968695, 2130968696, 2130968697, 2130968698, 2130969149, 2130969360, 2130969361, 2130969362, 2130969509, 2130969511, 2130969512, 2130969516, 2130969611, 2130969619, 2130969624 };
        // A single entry, readable only at position 0.
        ATTRS_h0 = new int[] { 2130968627 };
        ATTRS_i0 = new int[] { 2130969568, 2130969622 };
        // Thirteen entries: two lower-range ids, then two ascending runs in the upper range. The
        // run from 2130968928 skips 2130968930 and 2130968933, so these ids are not spaced by
        // their values.
        ATTRS_j0 = new int[] { 16843071, 16843072, 2130968746, 2130968747, 2130968748, 2130968750, 2130968751, 2130968752, 2130968928, 2130968929, 2130968931, 2130968932, 2130968934 };
        ATTRS_k0 = new int[] { 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759, 2130968760, 2130968761, 2130968762, 2130968763, 2130968764 };
        ATTRS_m0 = new int[] { 16843016, 2130968768, 2130968769, 2130968770 };
        // Its seven lower-range ids come first, at positions 0 to 6. The upper-range ids start at
        // position 7 with 2130968774.
        ATTRS_n0 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968774, 2130968775, 2130968779, 2130968780, 2130968783, 2130968784, 2130968785, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968792, 2130968793, 2130968798, 2130968799, 2130968800, 2130968802, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130969048, 2130969161, 2130969175, 2130969180, 2130969585, 2130969611, 2130969619, 2130969630, 2130969794, 2130969809 };
        ATTRS_d1 = new int[] { 2130968773, 2130968794, 2130968795, 2130968796, 2130969608, 2130969643, 2130969645 };
        ATTRS_e1 = new int[] { 2130969197, 2130969199, 2130969200 };
        ATTRS_f1 = new int[] { 2130968814, 2130968817 };
        ATTRS_i1 = new int[] { 2130968815, 2130969391, 2130969609 };
        ATTRS_m1 = new int[] { 2130968829, 2130968830, 2130968831, 2130968935, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969079, 2130969143, 2130969416, 2130969593, 2130969595, 2130969686, 2130969843, 2130969845, 2130969846, 2130969853, 2130969856, 2130969859 };
        ATTRS_n1 = new int[] { 2130969263, 2130969264 };
        ATTRS_o1 = new int[] { 16843173, 16843551, 16844359, 2130968628, 2130969245 };
        ATTRS_p1 = new int[] { 16843015, 2130968727, 2130968737, 2130968738 };
        // Matches ATTRS_t1 through position 12 (16843072). After that the two differ: position 13
        // holds 16843551 here but 16843189 in ATTRS_t1, so indexes past 12 cannot be shared
        // between them.
        ATTRS_q1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 2130968685, 2130968686, 2130968766, 2130968917, 2130968918, 2130969007, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969151, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969328, 2130969477, 2130969478, 2130969525, 2130969533, 2130969539, 2130969563, 2130969564, 2130969565, 2130969885, 2130969887, 2130969889, 2130969918 };
        // Starts like ATTRS_q1 with 16842948, but its second entry is 16842965 rather than
        // 16842960. Positions from 1 on therefore hold different ids in the two arrays.
        ATTRS_r1 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968684, 2130968685, 2130968686, 2130968766, 2130968806, 2130968807, 2130968808, 2130968809, 2130968810, 2130968914, 2130968917, 2130968918, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969151, 2130969257, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969324, 2130969328 };
        ATTRS_s1 = new int[] { 2130968920, 2130969538 };
        // Adds 16843189 and 16843190 after position 12 compared with ATTRS_q1, and 2130968913 and
        // 2130968985 further on. It also leaves out some of ATTRS_q1's later ids, so positions
        // drift apart in both directions.
        ATTRS_t1 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968633, 2130968636, 2130968684, 2130968685, 2130968686, 2130968766, 2130968913, 2130968917, 2130968918, 2130968985, 2130969007, 2130969112, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969126, 2130969127, 2130969128, 2130969129, 2130969130, 2130969151, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969307, 2130969308, 2130969309, 2130969310, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969328, 2130969477, 2130969478, 2130969525, 2130969533, 2130969539, 2130969565, 2130969887, 2130969889 };
        ATTRS_u1 = new int[] { 2130969244, 2130969684 };
        ATTRS_v1 = new int[] { 16842931, 2130969260, 2130969261, 2130969262, 2130969311, 2130969321, 2130969322 };
        ATTRS_w1 = new int[] { 2130968643, 2130968962, 2130968963, 2130968964, 2130968965, 2130968966, 2130968967, 2130968969, 2130968970, 2130968971, 2130969424 };
        ATTRS_x1 = new int[] { 2130968641, 2130968642, 2130968683, 2130968837, 2130969012, 2130969148, 2130969652, 2130969815 };
        // One entry, so only position 0 is valid. The same id appears inside ATTRS_a, ATTRS_k,
        // ATTRS_H, ATTRS_z1, ATTRS_D1 and others, each time at a different position.
        ATTRS_y1 = new int[] { 2130969030 };
        // Seven entries. Its first is the id that forms all of ATTRS_y1, at position 0 there and
        // position 1 here.
        ATTRS_z1 = new int[] { 2130968828, 2130969030, 2130969072, 2130969073, 2130969161, 2130969630, 2130969635 };
        // Two entries. The first is also the single entry of ATTRS_E1.
        ATTRS_A1 = new int[] { 2130968687, 2130968688 };
        ATTRS_D1 = new int[] { 16842766, 2130968664, 2130968665, 2130968702, 2130969030, 2130969048, 2130969087, 2130969088, 2130969161, 2130969173, 2130969415, 2130969559, 2130969585, 2130969611, 2130969619, 2130969630, 2130969905 };
        ATTRS_E1 = new int[] { 2130968687 };
        ATTRS_G1 = new int[] { 2130969232, 2130969334 };
        ATTRS_H1 = new int[] { 2130969133, 2130969134, 2130969135, 2130969136, 2130969137, 2130969138, 2130969139 };
        ATTRS_I1 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969131, 2130969140, 2130969141, 2130969142, 2130969894 };
        ATTRS_J1 = new int[] { 16843017, 16843264, 2130969145 };
        // Three entries. ATTRS_O1 is this array without its middle entry, so 16842961 is at
        // position 2 here but at position 1 in ATTRS_O1.
        ATTRS_N1 = new int[] { 16842755, 16842960, 16842961 };
        ATTRS_O1 = new int[] { 16842755, 16842961 };
        ATTRS_P1 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
        ATTRS_Q1 = new int[] { 16843173, 16844052 };
        ATTRS_R1 = new int[] { 2130968630, 2130968699, 2130968721, 2130968936, 2130968957, 2130969189, 2130969190, 2130969191, 2130969192, 2130969507, 2130969587, 2130969588, 2130969589, 2130969920 };
        ATTRS_S1 = new int[] { 2130969360, 2130969361, 2130969362, 2130969509, 2130969511, 2130969512, 2130969514, 2130969516 };
        // Nineteen entries. Its first ten lower-range ids run 16843551 to 16843560 with no gap, so
        // those ids sit at positions 0 to 9 in value order.
        ATTRS_T1 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969147, 2130969477, 2130969479, 2130969885, 2130969887, 2130969889 };
        // Twenty-one entries that match ATTRS_W1 through position 15 (2130969889). From position
        // 16 this array holds 2130969922 to 2130969926, while ATTRS_W1 holds 2130969921 to
        // 2130969925. So the same position yields an id one lower in ATTRS_W1.
        ATTRS_U1 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969147, 2130969477, 2130969479, 2130969887, 2130969889, 2130969922, 2130969923, 2130969924, 2130969925, 2130969926 };
        ATTRS_V1 = new int[] { 2130968961, 2130969007, 2130969147, 2130969242, 2130969479, 2130969525, 2130969527, 2130969528, 2130969529, 2130969530, 2130969646, 2130969887 };
        // Its tail starts one id lower than ATTRS_U1's tail. Position 20 is 2130969925 here and
        // 2130969926 there.
        ATTRS_W1 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968961, 2130969147, 2130969477, 2130969479, 2130969887, 2130969889, 2130969921, 2130969922, 2130969923, 2130969924, 2130969925 };
        ATTRS_X1 = new int[] { 2130969147, 2130969479, 2130969480, 2130969481, 2130969497, 2130969499, 2130969500, 2130969891, 2130969892, 2130969893, 2130969915, 2130969916, 2130969917 };
        // Holds 76 entries, so it too is long enough for the largest constant, 73. Its upper-range
        // run from 2130969265 skips 2130969299 and 2130969311, so positions there do not follow
        // the ids' values.
        ATTRS_Y1 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968684, 2130968685, 2130968686, 2130968766, 2130968917, 2130968918, 2130969151, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969300, 2130969301, 2130969302, 2130969303, 2130969304, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969323, 2130969328, 2130969414, 2130969419, 2130969426, 2130969430 };
        ATTRS_Z1 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130968996, 2130969001, 2130969420, 2130969628 };
        ATTRS_a2 = new int[] { 16842931, 16842996, 16842997, 16843137 };
        ATTRS_b2 = new int[] { 2130969194, 2130969198, 2130969881 };
        ATTRS_c2 = new int[] { 16843436, 16843437 };
        ATTRS_d2 = new int[] { 2130968657, 2130968658, 2130968659, 2130968660, 2130968664 };
        ATTRS_e2 = new int[] { 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368 };
        ATTRS_f2 = new int[] { 16843296, 16843916, 2130969020, 2130969638, 2130969639, 2130969640, 2130969641 };
        ATTRS_n2 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968945, 2130969030, 2130969174, 2130969176, 2130969177, 2130969178, 2130969181, 2130969182, 2130969585, 2130969611, 2130969619, 2130969687, 2130969688, 2130969858 };
        ATTRS_I2 = new int[] { 16842766, 2130968772, 2130969608, 2130969645 };
        ATTRS_N2 = new int[] { 16843277, 2130968664, 2130968972, 2130968973, 2130968974, 2130968975, 2130969493, 2130969570, 2130969938, 2130969939, 2130969940 };
        ATTRS_X2 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969213, 2130969225, 2130969226, 2130969233, 2130969234, 2130969239 };
        ATTRS_i3 = new int[] { 16843237, 2130968749, 2130968774, 2130968776, 2130968777, 2130968778, 2130968779, 2130969585, 2130969611, 2130969619, 2130969678, 2130969687, 2130969688 };
        ATTRS_j3 = new int[] { 16843015, 2130968727, 2130968729, 2130968731, 2130968732, 2130968737, 2130968765, 2130968781, 2130969051, 2130969058, 2130969907 };
        ATTRS_u3 = new int[] { 2130969679, 2130969680 };
        ATTRS_v3 = new int[] { 2130968997, 2130968999, 2130969000, 2130969002, 2130969251 };
        ATTRS_w3 = new int[] { 2130968737, 2130969907 };
        // Just two ids. This same pair sits next to each other inside many other arrays, such as
        // ATTRS_J, ATTRS_D1 and ATTRS_c6, at a different position in each.
        ATTRS_z3 = new int[] { 2130969611, 2130969619 };
        ATTRS_C3 = new int[] { 2130969819, 2130969820, 2130969821, 2130969822, 2130969876, 2130969877, 2130969878 };
        // Differs from ATTRS_H3 only at position 0. The entries at positions 1 and 2 are the same
        // in both.
        ATTRS_D3 = new int[] { 16843958, 16844159, 2130969333 };
        ATTRS_H3 = new int[] { 16842804, 16844159, 2130969333 };
        ATTRS_L3 = new int[] { 2130968664, 2130968816, 2130969243 };
        ATTRS_M3 = new int[] { 2130969353, 2130969355, 2130969486, 2130969696, 2130969844 };
        ATTRS_S3 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };
        // Twenty-three entries, thirteen of them from the lower range at positions 0 to 12.
        // Upper-range ids begin at position 13.
        ATTRS_T3 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968629, 2130968921, 2130969181, 2130969182, 2130969495, 2130969626, 2130969866 };
        ATTRS_U3 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969558, 2130969689 };
        ATTRS_V3 = new int[] { 2130969431, 2130969432, 2130969433, 2130969434, 2130969435, 2130969436 };
        ATTRS_W3 = new int[] { 2130968633, 2130968636, 2130969007, 2130969476, 2130969478, 2130969525, 2130969563, 2130969564, 2130969565, 2130969887 };
        ATTRS_X3 = new int[] { 2130969498, 2130969501 };
        ATTRS_Y3 = new int[] { 2130968639, 2130968958, 2130969257, 2130969437, 2130969477, 2130969631 };
        ATTRS_Z3 = new int[] { 2130968976, 2130969258 };
        ATTRS_a4 = new int[] { 2130969746, 2130969747, 2130969748 };
        ATTRS_b4 = new int[] { 16843093, 16843097, 16843173, 2130969359, 2130969611 };
        ATTRS_c4 = new int[] { 2130968614, 2130968664, 2130969030, 2130969211, 2130969212, 2130969217, 2130969218, 2130969222, 2130969223, 2130969224, 2130969236, 2130969237, 2130969238, 2130969239, 2130969248, 2130969421 };
        ATTRS_d4 = new int[] { 2130969154, 2130969220, 2130969423, 2130969509, 2130969514, 2130969516, 2130969611, 2130969619 };
        ATTRS_e4 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968705, 2130968999, 2130969000, 2130969018, 2130969030, 2130969154, 2130969212, 2130969214, 2130969216, 2130969217, 2130969218, 2130969219, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969229, 2130969230, 2130969231, 2130969235, 2130969237, 2130969239, 2130969240, 2130969421, 2130969611, 2130969619, 2130969690, 2130969691, 2130969692, 2130969693, 2130969867 };
        ATTRS_f4 = new int[] { 2130968813, 2130969745 };
        // Nineteen ascending entries, all from the upper range, with valid positions 0 to 18.
        ATTRS_g4 = new int[] { 2130968645, 2130969004, 2130969005, 2130969006, 2130969332, 2130969410, 2130969418, 2130969482, 2130969491, 2130969503, 2130969586, 2130969660, 2130969661, 2130969662, 2130969663, 2130969664, 2130969868, 2130969869, 2130969870 };
        ATTRS_h4 = new int[] { 16843126, 16843465, 2130969506 };
        ATTRS_i4 = new int[] { 2130969675 };
        ATTRS_j4 = new int[] { 16842972, 16843551, 2130969299, 2130969477, 2130969918 };
        ATTRS_k4 = new int[] { 2130969391 };
        ATTRS_m4 = new int[] { 2130969428, 2130969910 };
        ATTRS_n4 = new int[] { 2130969508, 2130969515 };
        ATTRS_o4 = new int[] { 16842948, 16842987, 16842993, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969259, 2130969584, 2130969651, 2130969666 };
        ATTRS_q4 = new int[] { 2130969204 };
        ATTRS_r4 = new int[] { 2130968694 };
        ATTRS_t4 = new int[] { 16842804, 16843087, 16843088, 2130968664, 2130968977, 2130968979, 2130969030, 2130969144, 2130969162, 2130969486, 2130969687, 2130969688, 2130969842 };
        ATTRS_u4 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634, 2130968635, 2130968647, 2130968654, 2130968664, 2130968818, 2130968911, 2130968978, 2130969150, 2130969154, 2130969162, 2130969183, 2130969256, 2130969566, 2130969567, 2130969596, 2130969597, 2130969598, 2130969694, 2130969703, 2130969906, 2130969919 };
        ATTRS_v4 = new int[] { 2130968940, 2130968941, 2130968942, 2130968943, 2130968944, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950 };
        // Eleven entries. Here 2130968931 is at position 3, while in ATTRS_j0 it is at position
        // 10, since that array has ten entries before it and lacks 2130968930.
        ATTRS_G4 = new int[] { 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130969611, 2130969619, 2130969687, 2130969688 };
        ATTRS_H4 = new int[] { 16843039, 16843040, 16843840, 2130968664, 2130968689, 2130968939, 2130969611, 2130969619 };
        // Thirty entries with five lower-range ids first. Like other long arrays, it must be read
        // with indexes worked out for this array alone.
        ATTRS_N4 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969152, 2130969153, 2130969246, 2130969247, 2130969429, 2130969816, 2130969817, 2130969818, 2130969823, 2130969824, 2130969825, 2130969829, 2130969830, 2130969831, 2130969832, 2130969833, 2130969837, 2130969838, 2130969839, 2130969872, 2130969873, 2130969874, 2130969879, 2130969880, 2130969881 };
        ATTRS_r5 = new int[] { 2130969648, 2130969649, 2130969650 };
        ATTRS_s5 = new int[] { 16843039, 2130968612, 2130968637, 2130968661, 2130968664, 2130968665, 2130969030, 2130969411, 2130969611, 2130969619 };
        ATTRS_D5 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969542 };
        ATTRS_E5 = new int[] { 16842960, 2130968919 };
        // The same six values as ATTRS_h, in the same order, held in a separate array object.
        ATTRS_F5 = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };
        // A single id, also found at position 1 of ATTRS_i and position 0 of ATTRS_j.
        ATTRS_G5 = new int[] { 16843161 };
        ATTRS_H5 = new int[] { 2130968980 };
        ATTRS_I5 = new int[] { 16843044, 16843045, 16843074, 2130969633, 2130969659, 2130969708, 2130969709, 2130969713, 2130969826, 2130969827, 2130969828, 2130969871, 2130969883, 2130969884 };
        ATTRS_J5 = new int[] { 2130969907 };
        ATTRS_K5 = new int[] { 16842754, 16842994, 16843087 };
        // Twenty-seven ascending ids from 2130969716. The run skips 2130969738 and 2130969741, so
        // position does not equal the id minus the first id. For example, 2130969739 sits at
        // position 22, not 23.
        ATTRS_L5 = new int[] { 2130969716, 2130969717, 2130969718, 2130969719, 2130969720, 2130969721, 2130969722, 2130969723, 2130969724, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969739, 2130969740, 2130969742, 2130969743, 2130969744 };
        // Sixteen entries: twelve lower-range ids at positions 0 to 11, then four upper-range ids
        // at 12 to 15. Those four are also the tail of ATTRS_D.
        ATTRS_M5 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969132, 2130969141, 2130969749, 2130969804 };
        ATTRS_a6 = new int[] { 2130969799 };
        // Exactly 74 entries: seven lower-range ids, then ascending upper-range runs. So position
        // 73, the largest any INDEX_ constant names, is its last valid slot.
        ATTRS_c6 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968710, 2130968711, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968951, 2130968952, 2130968953, 2130968954, 2130968955, 2130968956, 2130968959, 2130968960, 2130969038, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969045, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969059, 2130969060, 2130969063, 2130969156, 2130969157, 2130969158, 2130969159, 2130969165, 2130969166, 2130969167, 2130969168, 2130969520, 2130969521, 2130969522, 2130969523, 2130969524, 2130969535, 2130969536, 2130969537, 2130969555, 2130969556, 2130969557, 2130969611, 2130969619, 2130969668, 2130969669, 2130969670, 2130969671, 2130969672, 2130969673, 2130969674, 2130969700, 2130969701, 2130969702 };
        ATTRS_x7 = new int[] { 16842804, 2130969046, 2130969047 };
        // Thirty entries. Its run 2130968922 to 2130968927 also appears in ATTRS_a, at positions 5
        // to 10 here and 3 to 8 there.
        ATTRS_B7 = new int[] { 16842927, 16843072, 2130968728, 2130968826, 2130968827, 2130968922, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130969352, 2130969354, 2130969412, 2130969421, 2130969484, 2130969485, 2130969542, 2130969695, 2130969697, 2130969698, 2130969843, 2130969847, 2130969848, 2130969849, 2130969850, 2130969851, 2130969852, 2130969854, 2130969855 };
        ATTRS_C7 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664, 2130969629 };
        // Twelve entries. They match ATTRS_T1's first ten ids shifted down by one, because this
        // array lacks 16843551.
        ATTRS_M7 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969885 };
        ATTRS_N7 = new int[] { 16842960, 2130968653, 2130968915, 2130968916, 2130969024, 2130969258, 2130969474, 2130969525, 2130969667, 2130969886, 2130969888 };
        ATTRS_O7 = new int[] { 2130968919, 2130969579, 2130969580, 2130969581, 2130969582 };
        ATTRS_P7 = new int[] { 16842752, 16842970, 2130969510, 2130969513, 2130969814 };
        ATTRS_Q7 = new int[] { 16842964, 2130968664, 2130968665 };
        // One entry, so only position 0 is valid. The same id is the first entry of ATTRS_q1,
        // ATTRS_r1, ATTRS_t1 and ATTRS_Y1.
        ATTRS_R7 = new int[] { 16842948 };
        // Assigned last, which completes the static initializer. Three ascending lower-range
        // entries, valid positions 0 to 2.
        ATTRS_S7 = new int[] { 16842960, 16842994, 16842995 };
    }
}
