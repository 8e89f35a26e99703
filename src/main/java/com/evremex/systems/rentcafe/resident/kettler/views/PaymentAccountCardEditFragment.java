package com.evremex.systems.rentcafe.resident.kettler.views;

/**
 * Home of the callback through which a card-edit screen reports back to its host. No screen of
 * this project edits a payment card, so only the callback that BlankActivity implements is here.
 */
public class PaymentAccountCardEditFragment {

    public interface AccountPaymentCreditCardEditCallback {
        void onCreditCardEditCompleted();
        void onCreditCardEditCancelled();
    }
}
