/*
 * Stand-in for Google Play services' com.google.android.gms.common.AccountPicker: the picker's
 * intent, answered by no app here (a saved account name is used instead).
 */
package com.google.android.gms.common;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public final class AccountPicker {
    private AccountPicker() {
    }

    public static Intent newChooseAccountIntent(Account selectedAccount, ArrayList<Account> allowableAccounts, String[] allowableAccountTypes,
            boolean alwaysPromptForAccount, String descriptionOverrideText, String addAccountAuthTokenType,
            String[] addAccountRequiredFeatures, Bundle addAccountOptions) {
        Intent intent = new Intent("com.google.android.gms.common.account.CHOOSE_ACCOUNT");
        // Other arguments are ignored here, unlike Play services.
        intent.putExtra("allowableAccountTypes", allowableAccountTypes);
        return intent;
    }
}
