/*
 * Holds one account number and its comma-separated capability codes, both empty by default.
 */
package com.cydalor.cydalor_core;

/**
 * An account of the signed-in member, as the login reply lists it, with what it can be used for
 * (comma separated: "RDC" for mobile deposit, "BP" for bill pay).
 */
public class DepositAccount {
    public String accountNumber = "";
    public String capabilities = "";
}
