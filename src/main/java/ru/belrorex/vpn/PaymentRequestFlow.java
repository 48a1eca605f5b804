/*
 * Builds a payment request that reports back to the user, and a WhatsApp chat link for contacting
 * an administrator. submit passes the name to a Submitter and hands it a callback that shows the
 * fixed success text through Feedback. whatsappUrl depends only on its two arguments and returns
 * an empty string when no link can be built.
 */
package ru.belrorex.vpn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class PaymentRequestFlow {
    static final String SUCCESS_MESSAGE =
        "Заявка отправлена администратору. Доступ обновится после проверки оплаты.";

    interface Submitter {
        void requestPayment(String name, Runnable onComplete);
    }

    interface Feedback {
        void show(String message);
    }

    private PaymentRequestFlow() {}

    /**
     * The success text appears only if the submitter runs onComplete. With VpnSession as the
     * submitter, that happens on the main thread and only after the server accepts the request.
     */
    static void submit(Submitter submitter, String name, Feedback feedback) {
        submitter.requestPayment(
            name,
            () -> feedback.show(SUCCESS_MESSAGE)
        );
    }

    static String whatsappUrl(String phone, String name) {
        if (phone == null) return "";
        // Formatting is stripped before the length check. For example, "+7 (912) 345-67-89"
        // becomes 79123456789, which has 11 digits and passes. Fewer than 8 or more than 15 digits
        // gives "".
        String digits = phone.replaceAll("\\D", "");
        if (!digits.matches("[0-9]{8,15}")) return "";
        String text =
            "Здравствуйте! Хочу связаться с администратором Емынэ VPN."
            + (name == null || name.trim().isEmpty() ? "" : " " + name.trim())
            + ".";
        try {
            // URLEncoder uses form encoding and writes spaces as '+'. Replacing them with %20
            // keeps real spaces in the prefilled text, and literal plus signs are already encoded
            // as %2B.
            String encoded = URLEncoder.encode(text, "UTF-8").replace(
                "+",
                "%20"
            );
            return "https://wa.me/" + digits + "?text=" + encoded;
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(
                "UTF-8 is required by Android",
                error
            );
        }
    }
}
