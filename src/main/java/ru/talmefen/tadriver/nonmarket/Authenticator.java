/*
 * Supplies the minimal authenticator that the account framework needs for the sync account.
 * addAccount and confirmCredentials return null, so no result Bundle or screen comes back, while
 * every other operation throws UnsupportedOperationException. AuthenticatorService creates the
 * instance and hands its binder to the system.
 */
package ru.talmefen.tadriver.nonmarket;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The authenticator of the sync account that MainMaterialActivity adds itself
 * (MainMaterialActivity.ACCOUNT_TYPE). The account holds no credentials, so there is nothing to
 * add, confirm, or hand out through it.
 */
class Authenticator extends AbstractAccountAuthenticator {

    Authenticator(Context context) {
        super(context);
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // There are no properties, tokens, labels or features to report, so callers get an
        // exception instead of a result.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        // A null Bundle means the framework starts no account-creation flow from here.
        return null;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        throw new UnsupportedOperationException();
    }
}
