package com.galvano.server;

import java.util.Arrays;
import java.util.List;

/**
 * Part of the game's server stand-in: Galvano's global server info, one answer per branch.
 */
class GalvanoRoutes {

    static final List<String> BRANCHES = Arrays.asList("live", "qa", "dev");

    static void register(final GameServer server) {
        server.route("/galvano/global/", call -> {
            String branch = call.path.substring(call.path.lastIndexOf('/') + 1);
            if (!BRANCHES.contains(branch)) {
                throw new GameServer.Refused(404, -3003, "unknown branch " + branch);
            }
            String gameCode = call.param("game_code");
            String marketCode = call.param("market_code");
            return GameServer.json("branch", branch, "game_code", Integer.parseInt(gameCode),
                    "market_code", Integer.parseInt(marketCode),
                    "game_server", server.url() + "/game/" + gameCode + "/" + branch + "/" + marketCode);
        });
    }
}
