/*
 * Keeps the game's configuration in static fields that configureWithGlobalGameInfo sets, and
 * serves it to the rest of the SDK. requestGlobalServerInfo sends the stored game and market codes
 * to the server and reports the answer to a GalvanoEventReceiver. configureWithGlobalGameInfo must
 * run first: before it, both codes are 0 and the context and secret are null.
 */
package com.galvano.platform;

import android.content.Context;
import android.os.Build;

import com.galvano.android.http.AbstractRequest;
import com.galvano.android.http.JSONRequestRunner;
import com.galvano.android.utils.Logger;

/**
 * The game's configuration, as the game gives it at start.
 */
public class Galvano {

    static final String GLOBAL_SERVER_INFO_URI = "/galvano/global/";

    private static Context staticContext;
    private static String clientSecret;
    private static int gameCode;
    private static int marketCode;

    public static void configureWithGlobalGameInfo(Context context, String clientSecretKey, int code,
            GameInfoManager.Market market, LogLevel logLevel) {
        // The application context is stored rather than the one passed in, so this static field
        // does not keep an activity alive.
        staticContext = context.getApplicationContext();
        clientSecret = clientSecretKey;
        gameCode = code;
        // A null market is stored as 0, which getMarket turns back into null.
        marketCode = market == null ? 0 : market.getCode();
        Logger.setLogLevel(logLevel);
    }

    /**
     * Asks the server for the game's server info on that branch.
     */
    public static void requestGlobalServerInfo(String branchUrl, GalvanoEventReceiver receiver) {
        // branchUrl is appended to the path, so it forms the rest of the server address.
        AbstractRequest.Builder builder = new AbstractRequest.Builder(GLOBAL_SERVER_INFO_URI + branchUrl)
                .addParameters("game_code", gameCode)
                .addParameters("market_code", marketCode);
        new JSONRequestRunner(builder).call(new GalvanoResponseHandler(
                new GalvanoEvent[]{GalvanoEvent.GLOBAL_SERVER_INFO, GalvanoEvent.GLOBAL_SERVER_INFO_FAILED}, receiver));
    }

    public static GameInfoManager.Market getMarket() {
        // Null when no market, or a code that names no market, was configured.
        return GameInfoManager.Market.valueOf(marketCode);
    }

    public static int getMarketCode() {
        return marketCode;
    }

    public static int getGameCode() {
        return gameCode;
    }

    public static String getClientSecret() {
        return clientSecret;
    }

    public static Context getStaticContext() {
        return staticContext;
    }

    public static boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
