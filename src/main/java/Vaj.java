/*
 * Runs a Telegram long-polling bot that looks up words in a dictionary search API and gates use
 * behind a Redis-stored access key. Each update goes through onUpdateReceived, which branches on
 * plain text messages and on callback queries from inline buttons. A /start message registers the
 * chat, grants ten days of access and can credit an inviter, then sendStart asks for a dictionary
 * choice, which the userUse callbacks save in Redis. A later text message is percent-encoded and
 * stored, and one of four lookup buttons sends it to the API and edits the message with the
 * results. All per-chat state lives in Redis under keys suffixed with the chat ID, so the order
 * that matters is: choose a dictionary, send a word, then press a lookup button.
 */
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.bots.TelegramLongPollingBot;
import org.telegram.telegrambots.meta.api.methods.AnswerCallbackQuery;
import org.telegram.telegrambots.meta.api.methods.ParseMode;
import org.telegram.telegrambots.meta.api.methods.send.SendMessage;
import org.telegram.telegrambots.meta.api.methods.updatingmessages.EditMessageText;
import org.telegram.telegrambots.meta.api.objects.Update;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.InlineKeyboardMarkup;
import org.telegram.telegrambots.meta.api.objects.replykeyboard.buttons.InlineKeyboardButton;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;
import org.toilelibre.libe.curl.Curl;

import redis.clients.jedis.Jedis;

/**
 * Holds no per-chat fields; every chat's membership, access, invite balance, pending word and
 * dictionary choice are Redis keys built by appending the chat ID to a fixed prefix.
 */
public class Vaj extends TelegramLongPollingBot {

    /**
     * One Jedis connection is created with the instance, using the client's default host and port,
     * and is shared by every handler and by isAdmin.
     */
    Jedis redis = new Jedis();
    /**
     * Base URL for the search calls, taken from the vajehyab.url system property, with the
     * built-in address as the fallback.
     */
    String api = System.getProperty("vajehyab.url", "http://api.vajehyab.com");

    /**
     * Passes the connection options unchanged to the long-polling base class.
     */
    public Vaj(DefaultBotOptions options) {
        super(options);
    }

    @Override
    public void onUpdateReceived(Update update) {
        if (update.hasMessage() && update.getMessage().hasText()) {
            String word;
            String messageText = update.getMessage().getText();
            // Kept so the bot's replies can quote the user's message through setReplyToMessageId.
            Integer messageID = update.getMessage().getMessageId();
            String firstName = update.getMessage().getFrom().getFirstName();
            Long chatID = update.getMessage().getChatId();
            // The exact text /start is the plain start, while "/start " followed by a payload is
            // the invite link form built in the vajinviteFriends branch.
            if (messageText.equals("/start")) {
                // Only a chat that is not yet in the vajMembers set is registered, so sending
                // /start again never renews the access key.
                if (!redis.sismember("vajMembers", String.valueOf(chatID))) {
                    redis.sadd("vajMembers", String.valueOf(chatID));
                    // Grants access for 864000 seconds, which is 10 days of 86400 seconds each;
                    // once the key expires, the check before each word lookup blocks the chat.
                    redis.setex("userPoints" + chatID, 864000, "haveCharge");
                }
                sendStart(chatID, firstName);
            } else if (messageText.startsWith("/start ")) {
                // Takes everything after "/start " as the inviter's chat ID, for example "/start
                // 12345" gives index 0 plus 7, so substring(7) is "12345".
                String userid = messageText.substring(messageText.lastIndexOf("/start") + 7);
                // The reward is nested under the new-member check, so each chat can credit an
                // inviter at most once, on its first start.
                if (!redis.sismember("vajMembers", String.valueOf(chatID))) {
                    redis.sadd("vajMembers", String.valueOf(chatID));
                    redis.setex("userPoints" + chatID, 864000, "haveCharge");
                    // Skips the reward when a chat invites itself or when the payload is not all
                    // digits, and the digit check must pass before the parse calls below run.
                    if (!userid.equals(String.valueOf(chatID)) && userid.matches("\\d+")) {
                        // Seeds a missing balance with "0" so the parseInt that follows always
                        // gets a number.
                        if (redis.get("inviteUsersPoints" + userid) == null) {
                            redis.set("inviteUsersPoints" + userid, "0");
                        }
                        // The balance is a decimal string in Redis; it is read, raised by 300 and
                        // written back, so an inviter at 300 ends up at 600.
                        int points = Integer.parseInt(redis.get("inviteUsersPoints" + userid));
                        points += 300;
                        redis.set("inviteUsersPoints" + userid, String.valueOf(points));
                        // Notifies the inviter in their own chat, whose ID is the same digits
                        // parsed from the payload, and shows the updated balance.
                        sendMessage("یک کاربر با لینک اختصاصی شما وارد ربات شد \n" +
                                "موجودی حساب شما : " + redis.get("inviteUsersPoints" + userid) + " تومن است ", Long.parseLong(userid));
                    }
                }
                sendStart(chatID, firstName);
            } else {
                if (update.hasMessage() && update.getMessage().hasText()) {
                    // A missing userPoints key means the chat never started the bot or its 10-day
                    // key has expired; members of the vajeAdmins set skip this check.
                    if (redis.get("userPoints" + chatID) == null && !isAdmin(chatID)) {
                        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
                        List<List<InlineKeyboardButton>> rows = new ArrayList<>();
                        List<InlineKeyboardButton> row1 = new ArrayList<>();
                        List<InlineKeyboardButton> row2 = new ArrayList<>();
                        // The callback data here must match the vajinviteFriends and vajbuyservice
                        // branches of the callback handler.
                        row1.add(new InlineKeyboardButton().setText("دعوت از دوستان").setCallbackData("vajinviteFriends"));
                        row2.add(new InlineKeyboardButton().setText("خرید اشتراک").setCallbackData("vajbuyservice"));
                        rows.add(row1);
                        rows.add(row2);
                        inlineKeyboardMarkup.setKeyboard(rows);

                        SendMessage sendMessage = new SendMessage()
                                .setReplyToMessageId(messageID)
                                .setReplyMarkup(inlineKeyboardMarkup)
                                .setChatId(chatID).setText(firstName + "عزیز" + "\nبه علت سنگینی هزینه های سرور ها و سرویس ها فقط کاربران که اشتراک VIP را داشته باشند میتوانند از ربات استفاده کنند \n" +
                                        "برای VIP کردن حساب دو روش هست \n" +
                                        "1 : دعوت از دوستان و گرفتن امتیاز\n2 : خرید اشتراک\n" +
                                        "یکی از دکمه های زیر را انتخاب کنید !");
                        try {
                            execute(sendMessage);
                        } catch (TelegramApiException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Any other text is taken to be the word to look up; commands other than
                        // /start end up here as well.
                        word = messageText;
                        // Percent-encode the word so it cannot alter the search request
                        try {
                            word = URLEncoder.encode(word, "UTF-8").replace("+", "%20");
                        } catch (UnsupportedEncodingException e) {
                            word = word.replaceAll(" ", "%20");
                        }
                        // Only the latest word for each chat is stored, so a lookup button pressed
                        // on an older prompt searches whatever word the chat sent most recently.
                        redis.set("userText" + chatID, word);
                        InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
                        List<List<InlineKeyboardButton>> rows = new ArrayList<>();
                        List<InlineKeyboardButton> row1 = new ArrayList<>();
                        List<InlineKeyboardButton> row2 = new ArrayList<>();
                        List<InlineKeyboardButton> row3 = new ArrayList<>();
                        List<InlineKeyboardButton> row4 = new ArrayList<>();
                        // These four callback values select the API filter in the switch below,
                        // and the backFirst branch rebuilds the same keyboard.
                        row1.add(new InlineKeyboardButton().setText("معنی 🔖").setCallbackData("getTarjome"));
                        row2.add(new InlineKeyboardButton().setText("فرهنگ نام‌ها 📖").setCallbackData("getNames"));
                        row3.add(new InlineKeyboardButton().setText("واژگان قرآنی 📜").setCallbackData("getQurani"));
                        row4.add(new InlineKeyboardButton().setText("مترادف و متضاد ♻").setCallbackData("getMotradef"));
                        rows.add(row1);
                        rows.add(row2);
                        rows.add(row3);
                        rows.add(row4);
                        inlineKeyboardMarkup.setKeyboard(rows);

                        SendMessage sendMessage = new SendMessage()
                                .setText("انتخاب کنید : ")
                                .setChatId(chatID)
                                .setReplyToMessageId(messageID)
                                .setReplyMarkup(inlineKeyboardMarkup);
                        try {
                            execute(sendMessage);
                        } catch (TelegramApiException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        } else if (update.hasCallbackQuery()) {
            String callBack = update.getCallbackQuery().getData();
            // The chat and message come from the message that carries the pressed button, so
            // editing that message ID replaces the keyboard in place.
            Long chatID = update.getCallbackQuery().getMessage().getChatId();
            Integer messageID = update.getCallbackQuery().getMessage().getMessageId();

            if (callBack.equals("userUseMoein")) {
                // With setShowAlert(true) Telegram shows the answer as a dialog the user must
                // close instead of a short notice.
                AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                        .setCallbackQueryId(update.getCallbackQuery().getId())
                        .setText("انجام شد\nفرهنگ معین برای جستجو ذخیره شد\n")
                        .setShowAlert(true);

                EditMessageText editMessageText = new EditMessageText()
                        .setText("انجام شد\nحال لغت خود را ارسال کنید!")
                        .setChatId(chatID).setMessageId(messageID);
                try {
                    // The choice is written before either Telegram call, so it is saved even when
                    // answering or editing fails.
                    redis.set("userDBUse" + chatID, "moein");
                    execute(answerCallbackQuery);
                    execute(editMessageText);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }
            } else if (callBack.equals("getTarjome") || callBack.equals("getNames") || callBack.equals("getQurani") || callBack.equals("getMotradef")) {
                // Reads the already percent-encoded word saved by the text handler; it is appended
                // to the query string as it stands.
                String text = redis.get("userText" + chatID);
                String response = "";
                String texttosend = "";
                switch (callBack) {
                    case "getTarjome":
                        // The filter is the dictionary choice saved by the userUse callbacks,
                        // either one name or the comma-joined list set by userUseAll.
                        response = Curl.$("curl " + api + "/v3/search?token=YOUR_API_TOKEN&q=" + text + "&type=exact&filter=" + redis.get("userDBUse" + chatID));
                        // texttosend is not part of the request; it is the alert shown later when
                        // the search finds nothing.
                        texttosend = "خطا لطفا فقط لغت ارسال کنید\n" +
                                "جمله یا هرچی که به تنهایی به کاربرده نشده باشد نفرستید\n" +
                                "برای مثال : سلام،محبت،عشق،تنها...";
                        break;
                    case "getNames":
                        response = Curl.$("curl " + api + "/v3/search?token=YOUR_API_TOKEN&q=" + text + "&type=exact&filter=name");
                        texttosend = "چنین اسمی در دیتابیس موجود نیست ☹";
                        break;
                    case "getMotradef":
                        response = Curl.$("curl " + api + "/v3/search?token=YOUR_API_TOKEN&q=" + text + "&type=exact&filter=motaradef");
                        texttosend = "چنین کلمه ای در دیتابیس موجود نیست ☹";
                        break;
                    // getQurani is the only value left after the case labels and the outer
                    // condition, so default sends the quran filter.
                    default:
                        response = Curl.$("curl " + api + "/v3/search?token=YOUR_API_TOKEN&q=" + text + "&type=exact&filter=quran");
                        texttosend = "چنین کلمه ای در دیتابیس موجود نیست ☹";
                        break;
                }


                // The reply must be JSON holding a data object with num_found, plus a results
                // array of objects that each have text and source.
                JSONObject root = new JSONObject(response);
                JSONObject child = root.getJSONObject("data");
                int numFound = child.getInt("num_found");
                // No match is reported only as an alert on the button, and the prompt message and
                // its keyboard stay unchanged.
                if (numFound == 0) {
                    AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                            .setCallbackQueryId(update.getCallbackQuery().getId())
                            .setText(texttosend)
                            .setShowAlert(true);
                    try {
                        execute(answerCallbackQuery);
                    } catch (TelegramApiException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONArray jsonArray = child.getJSONArray("results");
                    String result = "";
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String meaning = jsonObject.getString("text");
                        String source = jsonObject.getString("source");
                        // Telegram shows at most 4096 characters, not counting the Markdown that result holds
                        int room = 4096 - result.length() - ("\nمعنی : \nمنبع : " + source).length();
                        if (room <= 0) {
                            // Once no room is left, the loop stops and any remaining results are
                            // dropped.
                            break;
                        }
                        // The meaning is cut to room before escaping and placed in a code span,
                        // where MarkdownV2 only needs backtick and backslash escaped, while the
                        // source outside the span is fully escaped.
                        result += "\nمعنی : `" + meaning.substring(0, Math.min(meaning.length(), room)).replaceAll("[`\\\\]", "\\\\$0") + "`\nمنبع : " + escapeMarkdown(source);
                    }
                    InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
                    List<List<InlineKeyboardButton>> rows = new ArrayList<>();
                    List<InlineKeyboardButton> row1 = new ArrayList<>();
                    row1.add(new InlineKeyboardButton().setText("بازگشت ↩").setCallbackData("backFirst"));
                    rows.add(row1);
                    inlineKeyboardMarkup.setKeyboard(rows);
                    // MARKDOWNV2 must match the escaping above; the message is edited in place,
                    // and its only button returns to the four lookup choices.
                    EditMessageText editMessageText = new EditMessageText()
                            .setChatId(chatID)
                            .setText(result)
                            .setParseMode(ParseMode.MARKDOWNV2)
                            .setReplyMarkup(inlineKeyboardMarkup)
                            .setMessageId(messageID);
                    try {
                        execute(editMessageText);
                    } catch (TelegramApiException e) {
                        e.printStackTrace();
                    }
                }
            } else if (callBack.equals("userUseAmid")) {
                AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                        .setCallbackQueryId(update.getCallbackQuery().getId())
                        .setText("انجام شد\nفرهنگ عمید برای جستجو ذخیره شد\n")
                        .setShowAlert(true);

                EditMessageText editMessageText = new EditMessageText()
                        .setText("انجام شد\nحال لغت خود را ارسال کنید!")
                        .setChatId(chatID).setMessageId(messageID);
                try {
                    // Same flow as the Moein branch, saving amid as the search filter.
                    redis.set("userDBUse" + chatID, "amid");
                    execute(answerCallbackQuery);
                    execute(editMessageText);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }
            } else if (callBack.equals("userUseDehkhoda")) {
                AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                        .setCallbackQueryId(update.getCallbackQuery().getId())
                        .setText("انجام شد\nلغت نامه دهخدا  برای جستجو ذخیره شد\n")
                        .setShowAlert(true);

                EditMessageText editMessageText = new EditMessageText()
                        .setText("انجام شد\nحال لغت خود را ارسال کنید!")
                        .setChatId(chatID).setMessageId(messageID);
                try {
                    // Same flow again, saving dehkhoda as the filter.
                    redis.set("userDBUse" + chatID, "dehkhoda");
                    execute(answerCallbackQuery);
                    execute(editMessageText);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }
            } else if (callBack.equals("userUseAll")) {
                AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                        .setCallbackQueryId(update.getCallbackQuery().getId())
                        .setText("انجام شد\nهمه فرهنگ ها  برای جستجو ذخیره شد\n")
                        .setShowAlert(true);

                EditMessageText editMessageText = new EditMessageText()
                        .setText("انجام شد\nحال لغت خود را ارسال کنید!")
                        .setChatId(chatID).setMessageId(messageID);
                try {
                    // Searches all three dictionaries by passing the names as one comma-separated
                    // filter value.
                    redis.set("userDBUse" + chatID, "dehkhoda,moein,amid");
                    execute(answerCallbackQuery);
                    execute(editMessageText);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }
            } else if (callBack.equals("vajinviteFriends")) {
                // A chat that has never earned a reward has no key, so null is shown as 0.
                String points = redis.get("inviteUsersPoints" + chatID);
                // The link's start payload is this chat's ID, which the "/start " branch parses
                // back to credit this chat when someone else joins through it.
                sendMessage("لینک اختصاصی شما : \nhttps://t.me/" + getBotUsername() + "?start=" + chatID + "\n" +
                        "موجودی حساب شما : " + (points == null ? "0" : points) + " تومن است ", chatID);
            } else if (callBack.equals("vajbuyservice")) {
                // The purchase option only shows an alert; it changes no state.
                AnswerCallbackQuery answerCallbackQuery = new AnswerCallbackQuery()
                        .setCallbackQueryId(update.getCallbackQuery().getId())
                        .setText("خرید اشتراک در حال حاضر امکان پذیر نیست ☹")
                        .setShowAlert(true);
                try {
                    execute(answerCallbackQuery);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }
            } else if (callBack.equals("backFirst")) {
                // Rebuilds the lookup keyboard from the text handler and edits the results message
                // back into the prompt, so the same stored word can be searched again with another
                // filter.
                InlineKeyboardMarkup inlineKeyboardMarkup = new InlineKeyboardMarkup();
                List<List<InlineKeyboardButton>> rows = new ArrayList<>();
                List<InlineKeyboardButton> row1 = new ArrayList<>();
                List<InlineKeyboardButton> row2 = new ArrayList<>();
                List<InlineKeyboardButton> row3 = new ArrayList<>();
                List<InlineKeyboardButton> row4 = new ArrayList<>();
                row1.add(new InlineKeyboardButton().setText("معنی 🔖").setCallbackData("getTarjome"));
                row2.add(new InlineKeyboardButton().setText("فرهنگ نام‌ها 📖").setCallbackData("getNames"));
                row3.add(new InlineKeyboardButton().setText("واژگان قرآنی 📜").setCallbackData("getQurani"));
                row4.add(new InlineKeyboardButton().setText("مترادف و متضاد ♻").setCallbackData("getMotradef"));
                rows.add(row1);
                rows.add(row2);
                rows.add(row3);
                rows.add(row4);
                inlineKeyboardMarkup.setKeyboard(rows);
                EditMessageText editMessageText = new EditMessageText()
                        .setText("انتخاب کنید : ")
                        .setChatId(chatID)
                        .setMessageId(messageID)
                        .setReplyMarkup(inlineKeyboardMarkup);
                try {
                    execute(editMessageText);
                } catch (TelegramApiException e) {
                    e.printStackTrace();
                }

            }
        }
    }

    void sendStart(long chatID, String firstname) {
        // The first name comes from the user, so it is escaped; any MarkdownV2 reserved character
        // in it would otherwise make Telegram reject the message.
        String text = "سلام" + " [" + escapeMarkdown(firstname) + "](tg://user?id=" + chatID + ")" +
                "\n" +
                "خوش اومدی " +
                "\n" +
                "این ربات کمکت میکنه تا کلمات فارسی رو ترجمه کنی\n" +
                "برای اینکه بتونی از ربات استفاده کنی اول فرهنگ لغتی که میخوای باهاش ترجمه بشه رو انتخاب کن\n" +
                "برای انتخاب از دکمه های زیر استفاده کن 😊";
        InlineKeyboardMarkup inline = new InlineKeyboardMarkup();
        List<List<InlineKeyboardButton>> rows = new ArrayList<>();
        ArrayList<InlineKeyboardButton> row = new ArrayList<>();
        ArrayList<InlineKeyboardButton> row2 = new ArrayList<>();
        ArrayList<InlineKeyboardButton> row3 = new ArrayList<>();
        ArrayList<InlineKeyboardButton> row4 = new ArrayList<>();
        row.add(new InlineKeyboardButton().setText("\tلغت‌نامهٔ دهخدا").setCallbackData("userUseDehkhoda"));
        row2.add(new InlineKeyboardButton().setText("فرهنگ فارسی معین").setCallbackData("userUseMoein"));
        row3.add(new InlineKeyboardButton().setText("فرهنگ فارسی عمید").setCallbackData("userUseAmid"));
        // userUseAll stores all three dictionary names at once.
        row4.add(new InlineKeyboardButton().setText("همه فرهنگ ها").setCallbackData("userUseAll"));
        rows.add(row);
        rows.add(row2);
        rows.add(row3);
        rows.add(row4);
        inline.setKeyboard(rows);

        SendMessage sendMessage = new SendMessage().setChatId(chatID)
                .setReplyMarkup(inline).enableMarkdownV2(true)
                .setText(text);
        try {
            execute(sendMessage);
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends text with legacy Markdown parsing to any chat ID; callers pass composed text that this
     * method does not escape.
     */
    private void sendMessage(String text, long chatID) {
        SendMessage sendMessage = new SendMessage()
                .setText(text)
                .enableMarkdown(true)
                .setChatId(chatID);
        try {
            execute(sendMessage);
        } catch (TelegramApiException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts a backslash before each MarkdownV2 reserved character, with $0 inserting the matched
     * character back, so "a.b" becomes "a\.b".
     */
    private String escapeMarkdown(String text) {
        return text.replaceAll("[_*\\[\\]()~`>#+\\-=|{}.!\\\\]", "\\\\$0");
    }

    private boolean isAdmin(long chatID) {
        // Seeds the admin set with two fixed chat IDs whenever the first one is missing, so the
        // set is rebuilt after a Redis reset before membership is checked.
        if (!redis.sismember("vajeAdmins", String.valueOf(113566842))) {
            redis.sadd("vajeAdmins", String.valueOf(113566842));
            redis.sadd("vajeAdmins", String.valueOf(65761134));
        }
        // A chat counts as an admin only if its ID is in vajeAdmins, which can hold more than the
        // two seeded entries.
        return redis.sismember("vajeAdmins", String.valueOf(chatID));
    }

    @Override
    public String getBotUsername() {
        // Used by the library to identify the bot and by the invite link built in the
        // vajinviteFriends branch.
        return "vajehyabrobot";
    }

    @Override
    public String getBotToken() {
        // The token the library uses to authenticate every call to the Telegram Bot API.
        return "YOUR_BOT_TOKEN";
    }
}
