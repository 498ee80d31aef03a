package app.ui;

import android.widget.Toast;

import app.base.BaseActivity;

/**
 * Pays an order. Billing is a plain stand-in: no payment service is reachable, so the order stays
 * unpaid and nothing is unlocked.
 */
public final class OrderPayHelper {

  public static void pay(BaseActivity activity, String orderId) {
    Toast.makeText(activity, "payment is not available", Toast.LENGTH_SHORT).show();
  }
}
