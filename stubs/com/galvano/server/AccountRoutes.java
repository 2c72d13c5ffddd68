package com.galvano.server;

import com.facebook.Session;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.galvano.server.GameServer.json;

/**
 * Part of the game's server stand-in: Joyple's accounts (users with email and password or a
 * linked Facebook or Google account, their tokens, friends and profile, merge and withdraw) and
 * Joyple's web pages. A Facebook token counts when it is the one the Facebook stand-in's active
 * session holds, a Google token when GoogleAuthUtil issued it; the user of the service is that
 * token or that account.
 */
public class AccountRoutes {

    static final int JOYPLE = 1;
    static final int FACEBOOK = 2;
    static final int GOOGLE = 3;

    static class User {
        final int key;
        final String email;
        final String password;
        final String nickname;
        /** Friend user key to friend status. */
        final Map<Integer, Integer> friends = new LinkedHashMap<Integer, Integer>();
        /** Login type to that service's user. */
        final Map<Integer, String> services = new HashMap<Integer, String>();
        /** Login type and service user last verified, waiting to be switched on. */
        Object[] verified;
        /** The other user's key that holds the service account this user last tried to link. */
        Integer duplicate;

        User(String email, String password, String nickname) {
            this.key = KEYS.incrementAndGet();
            this.email = email;
            this.password = password;
            this.nickname = nickname;
        }
    }

    private static final AtomicInteger KEYS = new AtomicInteger(1000);
    private static final Map<Integer, User> USERS = new ConcurrentHashMap<Integer, User>();
    private static final Map<String, Integer> ACCESS_TOKENS = new ConcurrentHashMap<String, Integer>();
    private static final Map<String, Integer> REFRESH_TOKENS = new ConcurrentHashMap<String, Integer>();

    /**
     * Signs a Joyple account up, as Joyple's join page does, and returns its user key.
     */
    public static int join(String email, String password, String nickname) {
        User user = new User(email, password, nickname);
        USERS.put(user.key, user);
        return user.key;
    }

    static void register(final GameServer server) {
        server.route("/joyple/auth/login", call -> {
            server.checkSecret(call);
            return tokens(login(call));
        });
        server.route("/joyple/auth/reissue", call -> {
            server.checkSecret(call);
            Integer key = REFRESH_TOKENS.remove(call.param("refresh_token"));
            if (key == null) {
                throw new GameServer.Refused(401, -2001, "unknown refresh token");
            }
            return tokens(USERS.get(key));
        });
        server.route("/joyple/auth/withdraw", call -> {
            server.checkSecret(call);
            return json("userkey", forget(user(call)).key);
        });
        server.route("/joyple/account/merge", call -> {
            server.checkSecret(call);
            User user = user(call);
            User other = known(call.param("userkey"));
            if (other == user) {
                throw new GameServer.Refused(409, -2007, "same account");
            }
            for (Map.Entry<Integer, Integer> friend : other.friends.entrySet()) {
                if (friend.getKey() != user.key) {
                    user.friends.putIfAbsent(friend.getKey(), friend.getValue());
                }
            }
            other.services.forEach(user.services::putIfAbsent);
            forget(other);
            return json("userkey", user.key, "merged_userkey", other.key);
        });
        server.route("/joyple/profile", call -> {
            server.checkSecret(call);
            User user = user(call);
            return json("userkey", user.key, "email", user.email, "nickname", user.nickname, "lang", call.params.get("lang"));
        });
        server.route("/joyple/friends/", call -> {
            server.checkSecret(call);
            User user = user(call);
            String action = call.path.substring(call.path.lastIndexOf('/') + 1);
            if (action.equals("search")) {
                JSONArray found = new JSONArray();
                String nickname = call.param("nickname");
                for (User other : USERS.values()) {
                    if (other.nickname.contains(nickname)) {
                        found.put(json("userkey", other.key, "nickname", other.nickname));
                    }
                }
                return json("users", found);
            } else if (action.equals("add")) {
                user.friends.putIfAbsent(known(call.param("friend_userkey")).key, 0);
            } else if (action.equals("status")) {
                int key = Integer.parseInt(call.param("friend_userkey"));
                if (!user.friends.containsKey(key)) {
                    throw new GameServer.Refused(404, -2003, "unknown friend " + key);
                }
                user.friends.put(key, Integer.parseInt(call.param("status")));
            } else if (!action.equals("list")) {
                throw new GameServer.Refused(404, -3003, "not found " + call.path);
            }
            JSONArray friends = new JSONArray();
            for (Map.Entry<Integer, Integer> friend : user.friends.entrySet()) {
                friends.put(json("userkey", friend.getKey(), "nickname", USERS.get(friend.getKey()).nickname,
                        "status", friend.getValue()));
            }
            return json("friends", friends);
        });
        server.route("/joyple/service/facebook/verify", call -> verify(server, call, FACEBOOK, "fb_access_token"));
        server.route("/joyple/service/google/verify", call -> verify(server, call, GOOGLE, "google_access_token"));
        server.route("/joyple/service/onoff", call -> {
            server.checkSecret(call);
            User user = user(call);
            int type = Integer.parseInt(call.param("login_type"));
            if (!call.param("on").equals("1")) {
                user.services.remove(type);
            } else if (user.verified != null && user.verified[0].equals(type)) {
                user.services.put(type, (String) user.verified[1]);
            } else {
                throw new GameServer.Refused(403, -2008, "service not verified");
            }
            return json("login_type", type, "on", Integer.parseInt(call.param("on")));
        });
        server.route("/joyple/page/", AccountRoutes::page);
    }

    private static User login(GameServer.Call call) throws GameServer.Refused {
        int type = Integer.parseInt(call.param("login_type"));
        if (type == JOYPLE) {
            String email = call.param("email");
            for (User user : USERS.values()) {
                if (email.equals(user.email)) {
                    if (!user.password.equals(call.param("password"))) {
                        throw new GameServer.Refused(401, -2002, "wrong password");
                    }
                    return user;
                }
            }
            throw new GameServer.Refused(404, -2003, "unknown account " + email);
        }
        String serviceUser = serviceUser(type, call.param("service_token"));
        for (User user : USERS.values()) {
            if (serviceUser.equals(user.services.get(type))) {
                return user;
            }
        }
        User user = USERS.get(join(null, null, serviceUser));
        user.services.put(type, serviceUser);
        return user;
    }

    /**
     * The service's user of that token, as the service tells it.
     */
    private static String serviceUser(int type, String token) throws GameServer.Refused {
        String user = null;
        if (type == FACEBOOK) {
            Session session = Session.getActiveSession();
            user = session != null && token.equals(session.getAccessToken()) ? token : null;
        } else if (type == GOOGLE) {
            user = GoogleAuthUtil.accountOf(token);
        }
        if (user == null) {
            throw new GameServer.Refused(401, -2005, "unknown service token");
        }
        return user;
    }

    private static JSONObject verify(GameServer server, GameServer.Call call, int type, String tokenField)
            throws GameServer.Refused {
        server.checkSecret(call);
        User user = user(call);
        String serviceUser = serviceUser(type, call.param(tokenField));
        for (User other : USERS.values()) {
            if (other != user && serviceUser.equals(other.services.get(type))) {
                user.duplicate = other.key;
                throw new GameServer.Refused(409, -2006, "service account linked to user " + other.key);
            }
        }
        user.verified = new Object[]{type, serviceUser};
        return json("login_type", type);
    }

    /**
     * Login, clickwrap and eula need no session; main and profile show the session's user, and
     * withdraw removes that user, then sends the browser on to the end of the page.
     */
    private static Object page(GameServer.Call call) throws GameServer.Refused {
        String page = call.path.substring(call.path.lastIndexOf('/') + 1);
        StringBuilder html = new StringBuilder("<html lang=\"" + call.params.get("lang") + "\"><body><h1>" + page
                + " " + call.params.getOrDefault("view", "") + "</h1>");
        if (page.equals("login")) {
            html.append("<form action=\"joyple://login\"><input name=\"email\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"submit\"></form>");
        } else if (page.equals("clickwrap")) {
            link(html, "agree", "joyple://agree");
        } else if (page.equals("withdraw")) {
            forget(user(call));
            return URI.create("joyple://finish?code=15004");
        } else if (page.equals("main") || page.equals("profile")) {
            User user = user(call);
            User duplicate = user.duplicate == null ? null : USERS.get(user.duplicate);
            link(html, "withdraw", "withdraw?access_token=" + call.param("access_token"));
            link(html, "image", "joyple://finish?code=15005");
            link(html, "password", "joyple://finish?code=15008");
            if (duplicate != null) {
                link(html, "duplicate", "joyple://finish?code=15009&status=1&userkey=" + duplicate.key + "&account_id="
                        + URLEncoder.encode(String.valueOf(duplicate.email), StandardCharsets.UTF_8));
            }
            link(html, "duplicate_failed", "joyple://finish?code=15009&status=0&errorCode=-2006&errorType=linked+elsewhere");
        } else if (!page.equals("eula")) {
            throw new GameServer.Refused(404, -3003, "not found " + call.path);
        }
        link(html, "close", "joyple://close");
        return html.append("</body></html>").toString();
    }

    private static void link(StringBuilder html, String id, String href) {
        html.append("<p><a id=\"").append(id).append("\" href=\"").append(href).append("\">").append(id).append("</a></p>");
    }

    private static User user(GameServer.Call call) throws GameServer.Refused {
        Integer key = ACCESS_TOKENS.get(call.param("access_token"));
        if (key == null) {
            throw new GameServer.Refused(401, -2001, "unknown token");
        }
        return USERS.get(key);
    }

    private static User known(String userkey) throws GameServer.Refused {
        User user = USERS.get(Integer.parseInt(userkey));
        if (user == null) {
            throw new GameServer.Refused(404, -2003, "unknown user " + userkey);
        }
        return user;
    }

    /**
     * Removes the user with its tokens and from every friend list.
     */
    private static User forget(User user) {
        USERS.remove(user.key);
        ACCESS_TOKENS.values().removeIf(key -> key == user.key);
        REFRESH_TOKENS.values().removeIf(key -> key == user.key);
        for (User other : USERS.values()) {
            other.friends.remove(user.key);
        }
        return user;
    }

    private static JSONObject tokens(User user) {
        String access = "at-" + UUID.randomUUID();
        String refresh = "rt-" + UUID.randomUUID();
        ACCESS_TOKENS.put(access, user.key);
        REFRESH_TOKENS.put(refresh, user.key);
        return json("access_token", access, "refresh_token", refresh, "userkey", user.key);
    }
}
