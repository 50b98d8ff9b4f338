import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

// The bot as Main starts it, polling the Telegram stand-in, with a real Redis and the dictionary stand-in.
public class VajTest {

    static TelegramStub telegram;
    static VajehyabStub vajehyab;
    Jedis redis = new Jedis();

    @BeforeClass
    public static void startBot() throws Exception {
        telegram = new TelegramStub(18081);
        // This must be set before the VajehyabStub is built, because its page field reads the
        // property only at construction; 2 caps every search answer at two entries.
        System.setProperty("vajehyab.stub.page", "2");
        vajehyab = new VajehyabStub(18082);
        // These must be set before Main.main, which reads telegram.url once; the stub's handler
        // takes the method from the last path segment after /bot.
        System.setProperty("telegram.url", "http://localhost:18081/bot");
        System.setProperty("vajehyab.url", "http://localhost:18082");
        Main.main(new String[0]);
        assertEquals("deletewebhook", next().getString("method"));
    }

    @Before
    public void newUsers() throws InterruptedException {
        for (String chat : new String[]{"501", "502", "65761134"}) {
            redis.srem("vajMembers", chat);
            // Deleting userPoints removes the trial, so each test starts with a user who has no
            // points, no dictionary and no stored word.
            redis.del("userPoints" + chat, "inviteUsersPoints" + chat, "userDBUse" + chat, "userText" + chat);
        }
        // This drains until 200 ms pass with no call.
        while (telegram.calls.poll(200, TimeUnit.MILLISECONDS) != null) {
            // calls left over from a test that failed
        }
    }

    /**
     * Waits up to 10 s for the bot's next call and fails with the stub's refusal reason if the
     * stub put an error on it.
     */
    static JSONObject next() throws InterruptedException {
        JSONObject call = telegram.calls.poll(10, TimeUnit.SECONDS);
        assertNotNull("the bot made no call", call);
        assertFalse(call.optString("error"), call.has("error"));
        return call;
    }

    /**
     * Returns only the first call the bot makes in reply; later calls stay queued for next(). If a
     * #data line matches no button in that chat, the stub makes no update and this times out.
     */
    static JSONObject say(String line) throws InterruptedException {
        telegram.user(line);
        return next();
    }

    /**
     * Joins the callback_data of the first button in each row, so rows [[A],[B]] give "A B";
     * further buttons in a row are ignored.
     */
    static String buttons(JSONObject call) {
        String data = "";
        for (Object row : call.getJSONObject("reply_markup").getJSONArray("inline_keyboard")) {
            data += " " + ((JSONArray) row).getJSONObject(0).getString("callback_data");
        }
        return data.trim();
    }

    @Test
    public void startMakesMemberWithTrial() throws Exception {
        // The name holds Markdown-special characters; next() fails on a refused welcome, so this
        // passes only if the bot's text still parses.
        JSONObject welcome = say("501 Ali]_Reza /start");
        assertEquals("501", welcome.getString("chat_id"));
        assertEquals("userUseDehkhoda userUseMoein userUseAmid userUseAll", buttons(welcome));
        assertTrue(redis.sismember("vajMembers", "501"));
        // 864000 s is ten days; the 60 s slack covers the time the calls took.
        assertTrue(redis.ttl("userPoints501") > 864000 - 60);
    }

    @Test
    public void inviteLinkCreditsInviter() throws Exception {
        // The payload 501 makes the inviter's notice come first, then the newcomer's welcome.
        JSONObject notice = say("502 Sara /start 501");
        assertEquals("501", notice.getString("chat_id"));
        assertTrue(notice.getString("text").contains("300 تومن"));
        assertEquals("502", next().getString("chat_id"));
        assertEquals("300", redis.get("inviteUsersPoints501"));
        assertTrue(redis.exists("userPoints502"));
    }

    @Test
    public void returningMemberAndSelfInviteEarnNothing() throws Exception {
        assertEquals("501", say("501 Ali /start 501").getString("chat_id"));
        assertNull(redis.get("inviteUsersPoints501"));
        // With 501 already in vajMembers, a second /start must not grant a new trial.
        redis.del("userPoints501");
        say("501 Ali /start");
        assertNull(redis.get("userPoints501"));
        assertEquals("501", say("501 Ali /start 502").getString("chat_id"));
        assertNull(redis.get("inviteUsersPoints502"));
    }

    @Test
    public void choosingDictionaryIsSaved() throws Exception {
        say("501 Ali /start");
        JSONObject alert = say("501 Ali #userUseMoein");
        assertEquals("answercallbackquery", alert.getString("method"));
        assertTrue(alert.getBoolean("show_alert"));
        // The choice is confirmed by an alert, then the menu is edited.
        assertEquals("editmessagetext", next().getString("method"));
        assertEquals("moein", redis.get("userDBUse501"));
    }

    @Test
    public void wordIsKeptAndMenuSent() throws Exception {
        say("501 Ali /start");
        JSONObject menu = say("501 Ali سلام علیک");
        assertEquals("getTarjome getNames getQurani getMotradef", buttons(menu));
        // The word is stored percent-encoded as UTF-8, with the space as %20.
        assertEquals("%D8%B3%D9%84%D8%A7%D9%85%20%D8%B9%D9%84%DB%8C%DA%A9", redis.get("userText501"));
    }

    @Test
    public void wordWithoutTrialGetsOfferUnlessAdmin() throws Exception {
        // Without /start there is no trial, so the offer buttons come and the word is not stored.
        assertEquals("vajinviteFriends vajbuyservice", buttons(say("501 Ali سلام")));
        assertNull(redis.get("userText501"));
        assertEquals("getTarjome getNames getQurani getMotradef", buttons(say("65761134 Admin سلام")));
    }

    @Test
    public void meaningInChosenDictionary() throws Exception {
        say("501 Ali /start");
        say("501 Ali #userUseMoein");
        next();
        say("501 Ali محبت");
        JSONObject result = say("501 Ali #getTarjome");
        assertEquals("editmessagetext", result.getString("method"));
        assertEquals("\nمعنی : `(مَ حَ بَّ) [ ع . ] (اِمص.) دوستی، مهربانی.`\nمنبع : moein", result.getString("text"));
        assertEquals("backFirst", buttons(result));
        // The earlier edit replaced the welcome's buttons, so a fresh /start is needed for the
        // stub to find a #userUseAll button.
        say("501 Ali /start");
        say("501 Ali #userUseAll");
        next();
        say("501 Ali سلام");
        String all = say("501 Ali #getTarjome").getString("text");
        assertTrue(all.contains("منبع : dehkhoda") && all.contains("منبع : moein"));
        vajehyab.words.add("معنی\tamid\t(ma`nā) مقصود، مفهوم");
        // 1000 copies of a 6-character word make 6000 characters, over the stub's 4096 limit, so
        // the bot's reply is accepted only if it keeps under it; the backtick in the first entry
        // must come back escaped.
        vajehyab.words.add("معنی\tamid\t" + "نوشته ".repeat(1000));
        say("501 Ali معنی");
        assertTrue(say("501 Ali #getTarjome").getString("text").startsWith("\nمعنی : `(ma\\`nā) مقصود، مفهوم`"));
    }

    @Test
    public void backShowsMenuAgain() throws Exception {
        say("501 Ali /start");
        say("501 Ali مریم");
        assertTrue(say("501 Ali #getNames").getString("text").contains("منبع : name"));
        JSONObject menu = say("501 Ali #backFirst");
        assertEquals("editmessagetext", menu.getString("method"));
        assertEquals("getTarjome getNames getQurani getMotradef", buttons(menu));
    }

    @Test
    public void otherLookUpsAndMisses() throws Exception {
        say("501 Ali /start");
        say("501 Ali کوثر");
        // No dictionary was chosen, so getTarjome gives an error alert instead of a lookup.
        JSONObject noDictionary = say("501 Ali #getTarjome");
        assertTrue(noDictionary.getBoolean("show_alert"));
        assertTrue(noDictionary.getString("text").startsWith("خطا"));
        assertTrue(say("501 Ali #getQurani").getString("text").contains("منبع : quran"));
        // The getQurani result carries only backFirst, so the menu must be restored before a
        // getMotradef button exists again.
        say("501 Ali #backFirst");
        JSONObject notFound = say("501 Ali #getMotradef");
        assertEquals("answercallbackquery", notFound.getString("method"));
        assertEquals("چنین کلمه ای در دیتابیس موجود نیست ☹", notFound.getString("text"));
        // A new word sends a fresh menu to look the next meaning up from.
        say("501 Ali سلام");
        assertTrue(say("501 Ali #getMotradef").getString("text").contains("منبع : motaradef"));
    }

    @Test
    public void inviteFriendsAndBuyButtons() throws Exception {
        say("501 Ali سلام");
        JSONObject link = say("501 Ali #vajinviteFriends");
        // The link carries the chat id as the start payload and shows a zero balance.
        assertTrue(link.getString("text").contains("https://t.me/vajehyabrobot?start=501\nموجودی حساب شما : 0 تومن"));
        JSONObject buy = say("501 Ali #vajbuyservice");
        assertTrue(buy.getBoolean("show_alert"));
        // Tapping buy only shows an alert and grants no points.
        assertNull(redis.get("userPoints501"));
    }
}
