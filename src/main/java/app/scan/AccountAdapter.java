/*
 * Adapts a list of AuthSession accounts to a spinner using the platform's simple item layouts. The
 * selected view and each dropdown row show the same label.
 */
package app.scan;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The account spinner's rows: each account's title and number.
 */
public class AccountAdapter extends ArrayAdapter<AuthSession> {
    public AccountAdapter(Context context, ArrayList<AuthSession> accounts) {
        super(context, android.R.layout.simple_spinner_item, accounts);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * The simple spinner layouts have a TextView as their root, which is why the cast works. The
     * label is the account number alone when no title is set, otherwise the title and the number
     * separated by a space.
     */
    private View label(View view, int position) {
        AuthSession account = getItem(position);
        ((TextView) view).setText(account.accountTitle == null ? account.account
                : String.format("%s %s", account.accountTitle, account.account));
        return view;
    }
}
