// Stands in for the app cloud's account and billing endpoints: login, registration, activation, restore, balance, payment page, news feed.
package cloudstub;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;

class AccountApi {
    private final CloudState st;

    AccountApi(CloudServer srv) {
        st = srv.state;
        srv.routes.put("rest/securityLogin", this::login);
        srv.routes.put("rest/registration", this::registration);
        srv.routes.put("rest/checkActivationKeyQuick", this::checkActivation);
        srv.routes.put("rest/reactivateAccountQuick", this::reactivate);
        srv.routes.put("rest/restorePasswordQuick", this::restorePassword);
        srv.routes.put("restProtected/deleteUserAccount", this::deleteAccount);
        srv.routes.put("restProtected/restorePinCode", c -> {
            if (c.s("pin_code").isEmpty()) throw new CloudServer.Fail(2001);
            c.acc.pinCode = c.s("pin_code");
            st.mail(c.acc.email, "Your PIN code", c.acc.pinCode);
            return CloudServer.ok();
        });
        srv.routes.put("restProtected/getCustomerBalance", this::balance);
        srv.routes.put("restProtected/getSecurePaymentLink", this::paymentLink);
        srv.routes.put("restProtected/getEmailByHash", c -> {
            List<JsonObject> found = new ArrayList<>();
            for (com.google.gson.JsonElement h : c.in.getAsJsonArray("data"))
                for (CloudState.Account a : st.accounts.values())
                    if (CloudState.emailHash(a.email).equalsIgnoreCase(h.getAsString())) {
                        JsonObject item = new JsonObject();
                        item.addProperty("email", a.email);
                        item.addProperty("hash", h.getAsString());
                        found.add(item);
                    }
            JsonObject out = CloudServer.ok();
            out.add("data", Json.array(found));
            return out;
        });
        srv.pages.put("pay", this::paymentPage);
        // the partner (installer) contacts page, brand config ContactsServerURL: api/partner?clientId=..&key=<partner id>
        srv.pages.put("api", (c, parts) -> {
            String html = st.partnerPages.get(c.s("key"));
            if (parts.length < 2 || !parts[1].equals("partner") || html == null) throw new CloudServer.Fail(404);
            return new Object[] {"text/html; charset=utf-8", CloudServer.utf8(html)};
        });
        srv.pages.put("news", (c, parts) -> new Object[] {"application/rss+xml; charset=utf-8", CloudServer.utf8(rss())});
    }

    /** news/...: the RSS 2.0 feed of state.news, newest first, as the app's NewsManager reads it. */
    private String rss() {
        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.ENGLISH);
        date.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" "
                + "xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel><title>News</title>");
        st.news.stream().sorted((x, y) -> Long.compare(y.time, x.time)).forEach(n -> b.append("<item><title>").append(xml(n.title))
                .append("</title><link>").append(xml(n.link)).append("</link><pubDate>").append(date.format(new java.util.Date(n.time)))
                .append("</pubDate><content:encoded>").append(xml(n.content)).append("</content:encoded></item>"));
        return b.append("</channel></rss>").toString();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private JsonObject login(CloudServer.Call c) {
        CloudState.Account a = st.account(c.s("email"));
        if (a == null) throw new CloudServer.Fail(204);
        if (a.blocked) throw new CloudServer.Fail(210);
        if (!a.password.equals(c.s("password"))) throw new CloudServer.Fail(205);
        if (!a.activated) throw new CloudServer.Fail(202);
        c.setCookie = st.token();
        st.sessions.put(c.setCookie, a.email.toLowerCase());
        JsonObject out = CloudServer.ok();
        out.addProperty("root_group_id", a.rootGroupId);
        out.addProperty("user_role", a.role);
        return out;
    }

    private JsonObject registration(CloudServer.Call c) {
        String email = c.s("email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new CloudServer.Fail(2001);
        if (st.account(email) != null) throw new CloudServer.Fail(5000);
        if (c.s("password").length() < 6) throw new CloudServer.Fail(6000);
        String promo = c.s("promo_code");
        if (!promo.isEmpty() && !st.promoCodes.isEmpty() && !st.promoCodes.contains(promo)) throw new CloudServer.Fail(7000);
        CloudState.Account a = st.addAccount(email, c.s("password"), false);
        a.language = c.s("language_code");
        st.mail(a.email, "Activation code", a.activationCode);
        return CloudServer.ok();
    }

    private JsonObject checkActivation(CloudServer.Call c) {
        CloudState.Account a = st.account(c.s("email"));
        if (a == null) throw new CloudServer.Fail(5002);
        if (a.activated) throw new CloudServer.Fail(5004);
        if (!a.activationCode.equalsIgnoreCase(c.s("activation_key").trim())) throw new CloudServer.Fail(5006);
        a.activated = true;
        return CloudServer.ok();
    }

    private JsonObject reactivate(CloudServer.Call c) {
        CloudState.Account a = st.account(c.s("email"));
        if (a == null) throw new CloudServer.Fail(5002);
        if (a.activated) throw new CloudServer.Fail(5004);
        a.activationCode = st.code(6);
        st.mail(a.email, "Activation code", a.activationCode);
        return CloudServer.ok();
    }

    /** Sets a new password and mails it. */
    private JsonObject restorePassword(CloudServer.Call c) {
        CloudState.Account a = st.account(c.s("email"));
        if (a == null) throw new CloudServer.Fail(204);
        if (a.blocked) throw new CloudServer.Fail(210);
        if (!a.activated) throw new CloudServer.Fail(202);
        a.password = st.token().substring(0, 10);
        st.mail(a.email, "New password", a.password);
        return CloudServer.ok();
    }

    /** Removes the account with its folders, devices, views and every share from or to it. */
    private JsonObject deleteAccount(CloudServer.Call c) {
        String me = c.me();
        st.devices.values().removeIf(d -> {
            if (!d.owner.equals(me)) return false;
            for (CloudState.Camera cam : d.device_cameras) {
                st.cameras.remove(cam.camera_id);
                st.shares.removeIf(s -> s.cameraId == cam.camera_id);
            }
            return true;
        });
        st.shares.removeIf(s -> s.email.equalsIgnoreCase(me));
        st.views.values().removeIf(v -> v.owner.equals(me));
        st.groups.values().removeIf(g -> g.owner.equals(me));
        st.sessions.values().removeIf(me::equals);
        st.accounts.remove(me);
        return CloudServer.ok();
    }

    private JsonObject balance(CloudServer.Call c) {
        CloudState.Account a = c.acc;
        JsonObject data = new JsonObject();
        long total = a.realAmount + a.virtualAmount + a.agentAmount;
        data.addProperty("agent_account_amount", a.agentAmount);
        data.addProperty("demo_used", a.demoUsed);
        data.addProperty("real_account_amount", a.realAmount);
        data.addProperty("total_amount", total);
        data.addProperty("sufficient_funds", total > 0);
        data.addProperty("virtual_account_amount", a.virtualAmount);
        JsonObject out = CloudServer.ok();
        out.add("data", data);
        return out;
    }

    /** A payment session; it stays unpaid (billing answers unpaid). */
    private JsonObject paymentLink(CloudServer.Call c) {
        long amount = c.l("amount");
        if (amount <= 0) throw new CloudServer.Fail(2001);
        CloudState.Payment p = new CloudState.Payment();
        p.id = st.newId();
        p.amount = amount;
        st.payments.put(p.id, p);
        JsonObject out = CloudServer.ok();
        out.addProperty("payment_link", c.base + "pay/" + p.id);
        return out;
    }

    /** pay/{id}: tells the payment's state and links to the page the app waits for. */
    private Object[] paymentPage(CloudServer.Call c, String[] parts) {
        CloudState.Payment p = parts.length > 1 ? st.payments.get(Long.parseLong(parts[1])) : null;
        if (p == null) throw new CloudServer.Fail(404);
        String html = "<html><body><p>Payment " + p.id + " of " + p.amount + ": not paid"
                + "</p><a id='next' href='/pay/" + p.id + "/chargeInMobileFailurePage'>Continue</a></body></html>";
        return new Object[] {"text/html; charset=utf-8", CloudServer.utf8(html)};
    }
}
