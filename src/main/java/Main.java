/*
 * Starts the bot: initialises the library's API context, takes the Bot API base URL from the
 * telegram.url system property (the public address when it is unset), and registers a Vaj built
 * with those options.
 */
import org.telegram.telegrambots.ApiContextInitializer;
import org.telegram.telegrambots.bots.DefaultBotOptions;
import org.telegram.telegrambots.meta.ApiConstants;
import org.telegram.telegrambots.meta.ApiContext;
import org.telegram.telegrambots.meta.TelegramBotsApi;
import org.telegram.telegrambots.meta.exceptions.TelegramApiException;

public class Main {

    public static void main(String[] args) throws TelegramApiException {
        ApiContextInitializer.init();
        DefaultBotOptions options = ApiContext.getInstance(DefaultBotOptions.class);
        options.setBaseUrl(System.getProperty("telegram.url", ApiConstants.BASE_URL));
        new TelegramBotsApi().registerBot(new Vaj(options));
    }
}
