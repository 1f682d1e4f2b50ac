/*
 * Names two verification cases, ACCCOUNT_FREEZE and TOKEN_VERIFY, with no data attached.
 */
package org.dalsaren.laboratoryfree.verify;

public enum  VerifyType {
    ACCCOUNT_FREEZE, TOKEN_VERIFY
}
