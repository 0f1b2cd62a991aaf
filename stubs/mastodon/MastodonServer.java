// Stand-in Mastodon server, for running the program by hand: the little of the Mastodon API that
// hahabimbi calls, over HTTPS on localhost, kept in memory. Sign-in is not rebuilt: the authorize
// page shows the authorization code as plain text. Started by stubs/mastodon/run PORT.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MastodonServer
{

    private static final Map<String, String> secrets = new HashMap<>(); // client_id -> client_secret
    private static final Map<String, String> codes = new HashMap<>(); // code -> client_id
    private static final Set<String> tokens = new HashSet<>();
    private static final Map<Long, byte[]> media = new HashMap<>();
    private static long last_id = 100;

    public static void main(String[] args) throws Exception
    {
        char[] password = "changeit".toCharArray();
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1]))
        {
            keystore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keystore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", MastodonServer::handle);
        server.start();
        System.out.println("stand-in Mastodon server on https://localhost:" + args[0]);
    }

    private static synchronized void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        Map<String, List<String>> form = type.startsWith("application/x-www-form-urlencoded") ? form(body) : form(ex.getRequestURI().getRawQuery());
        String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
        // Only the token's presence is checked, not its scopes, whereas Mastodon refuses a token
        // that lacks the scope the endpoint needs.
        if (route.contains("/api/v1/") && !route.endsWith("/apps") && !tokens.contains(auth.replaceFirst("^Bearer ", "")))
        {
            answer(ex, 401, json("error", "The access token is invalid"));
            return;
        }
        switch (route)
        {
            case "POST /api/v1/apps":
            {
                String client_id = UUID.randomUUID().toString();
                String client_secret = UUID.randomUUID().toString();
                secrets.put(client_id, client_secret);
                System.out.println("app " + first(form, "client_name") + " client_id=" + client_id + " scopes=" + first(form, "scopes"));
                answer(ex, 200, json("id", String.valueOf(++last_id), "name", first(form, "client_name"),
                        "redirect_uri", first(form, "redirect_uris"), "client_id", client_id, "client_secret", client_secret));
                return;
            }
            case "GET /oauth/authorize":
            {
                String client_id = first(form, "client_id");
                if (!secrets.containsKey(client_id))
                {
                    answer(ex, 400, "unknown client\n");
                    return;
                }
                String code = UUID.randomUUID().toString().replace("-", "");
                codes.put(code, client_id);
                answer(ex, 200, code + "\n");
                return;
            }
            case "POST /oauth/token":
            {
                String client_id = codes.get(first(form, "code"));
                // redirect_uri is ignored here, whereas Mastodon's OAuth server checks it against
                // the redirect registered for the app.
                if (!"authorization_code".equals(first(form, "grant_type")) || client_id == null
                        || !client_id.equals(first(form, "client_id"))
                        || !secrets.get(client_id).equals(first(form, "client_secret")))
                {
                    answer(ex, 400, json("error", "invalid_grant"));
                    return;
                }
                codes.remove(first(form, "code"));
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                System.out.println("token for client_id=" + client_id);
                answer(ex, 200, json("access_token", token, "token_type", "Bearer", "scope", "write"));
                return;
            }
            case "POST /api/v1/media":
            {
                Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
                if (boundary.find())
                {
                    for (String part : body.split(Pattern.quote("--" + boundary.group(1))))
                    {
                        int headers_end = part.indexOf("\r\n\r\n");
                        if (headers_end < 0 || !part.substring(0, headers_end).contains("name=\"file\"")) continue;
                        Matcher content_type = Pattern.compile("(?i)content-type: *(\\S+)").matcher(part.substring(0, headers_end));
                        String file_type = content_type.find() ? content_type.group(1) : "application/octet-stream";
                        byte[] data = part.substring(headers_end + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                        media.put(++last_id, data);
                        System.out.println("medium id=" + last_id + " size=" + data.length + " type=" + file_type);
                        // Mastodon answers an upload with a full attachment including url,
                        // preview_url and description; this stub returns only id and type.
                        answer(ex, 200, json("id", String.valueOf(last_id), "type", file_type.replaceFirst("/.*", "")));
                        return;
                    }
                }
                answer(ex, 422, json("error", "Validation failed: File can't be blank"));
                return;
            }
            case "POST /api/v1/statuses":
            {
                String text = first(form, "status");
                List<String> media_ids = form.getOrDefault("media_ids[]", List.of());
                for (String id : media_ids)
                {
                    if (!id.matches("\\d+") || !media.containsKey(Long.valueOf(id)))
                    {
                        answer(ex, 422, json("error", "Validation failed: media " + id + " not found"));
                        return;
                    }
                }
                // There is no length or attachment-count check here, unlike Mastodon, which by
                // default refuses text over 500 characters or more than four media.
                if ((text == null || text.isEmpty()) && media_ids.isEmpty())
                {
                    answer(ex, 422, json("error", "Validation failed: Text can't be blank"));
                    return;
                }
                // With no visibility this stub uses "public", whereas Mastodon falls back to the
                // account's default posting privacy.
                String visibility = form.containsKey("visibility") ? first(form, "visibility") : "public";
                String sensitive = String.valueOf("true".equals(first(form, "sensitive")));
                String spoiler_text = form.containsKey("spoiler_text") ? first(form, "spoiler_text") : "";
                System.out.println("status id=" + ++last_id + " visibility=" + visibility + " sensitive=" + sensitive
                        + " spoiler_text=" + spoiler_text + " media_ids=" + media_ids + " " + text);
                // Mastodon returns content as HTML and attachments as media_attachments objects;
                // this stub echoes the raw text and a comma-joined media_ids string.
                answer(ex, 200, json("id", String.valueOf(last_id), "content", text, "visibility", visibility,
                        "sensitive", sensitive, "spoiler_text", spoiler_text, "media_ids", String.join(",", media_ids)));
                return;
            }
            default:
                answer(ex, 404, json("error", "Record not found"));
        }
    }

    private static Map<String, List<String>> form(String encoded)
    {
        Map<String, List<String>> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return form;
        for (String pair : encoded.split("&"))
        {
            String[] kv = pair.split("=", 2);
            form.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static String first(Map<String, List<String>> form, String key)
    {
        return form.containsKey(key) ? form.get(key).get(0) : null;
    }

    /**
     * A JSON object of string values, from key, value, key, value...
     */
    private static String json(String... pairs)
    {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i++)
        {
            sb.append(i == 0 ? "" : i % 2 == 0 ? "," : ":").append('"');
            for (char c : String.valueOf(pairs[i]).toCharArray())
            {
                sb.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int)c) : String.valueOf(c));
            }
            sb.append('"');
        }
        return sb.append("}").toString();
    }

    private static void answer(HttpExchange ex, int code, String text) throws IOException
    {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }
}
