/*
 * Stand-in for the app's REST API server, which can't be had here. A small HTTP server on
 * 127.0.0.1 that does the server's work in memory, starting from its data file
 * (apiserver/dados.json): tokens, posts with their filters, order and pages, categories, likes,
 * comments, share counts, device registrations, and the media files (apiserver/arquivos). Users
 * are read from the payload (sub, name, picture) of the unsigned JWT ID tokens that the sign-in
 * stand-in writes.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public class ApiServer {

    private static final int PER_PAGE = 10;

    private final HttpServer http;
    private final String base;
    private final JSONArray categorias;
    private final List<JSONObject> posts = new ArrayList<>();
    // post id -> (user sub -> when the user liked it)
    private final Map<Integer, Map<String, String>> likes = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Integer> devices = new HashMap<>();
    private int lastCommentId;

    private ApiServer() throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/api/";

        JSONObject dados = new JSONObject(new String(resource("dados.json"), StandardCharsets.UTF_8));
        categorias = dados.getJSONArray("categorias");
        JSONObject usuarios = dados.getJSONObject("usuarios");
        JSONArray postsDados = dados.getJSONArray("posts");
        for (int i = 0; i < postsDados.length(); i++) {
            JSONObject post = postsDados.getJSONObject(i);
            Map<String, String> curtiram = new LinkedHashMap<>();
            JSONArray nomes = post.getJSONArray("curtiram");
            for (int j = 0; j < nomes.length(); j++) {
                curtiram.put(usuarios.getJSONObject(nomes.getString(j)).getString("sub"), "2026-12-01 10:00:00");
            }
            likes.put(post.getInt("id"), curtiram);
            posts.add(post);
        }
        JSONArray comentarios = dados.getJSONArray("comentarios");
        for (int i = 0; i < comentarios.length(); i++) {
            JSONObject c = comentarios.getJSONObject(i);
            JSONObject autor = new JSONObject(usuarios.getJSONObject(c.getString("autor")).toString());
            autor.put("picture", base + "imagens/" + autor.getString("picture"));
            comments.add(comment(c.getInt("post_id"), c.getString("texto"), c.getString("criado"), autor));
        }

        http.createContext("/api/", this::handle);
        http.start();
    }

    /** Starts a server with the data file's state, on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException, JSONException {
        return new ApiServer();
    }

    /** The API's base URL, ending in "/api/". */
    public String url() {
        return base;
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));

            if (path.startsWith("media/") || path.startsWith("imagens/")) {
                serveFile(exchange, path);
                return;
            }
            Object answer = answer(path, params);
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer, an HTTP status that refuses the call, or null for an unknown path. */
    private Object answer(String path, Map<String, String> params) throws JSONException {
        String token = params.getOrDefault("token", "");
        JSONObject user = user(token);
        switch (path) {
            case "autenticar/token.json":
                if (params.getOrDefault("username", "").isEmpty() || params.getOrDefault("password", "").isEmpty()) {
                    return 401;
                }
                String novo = UUID.randomUUID().toString();
                tokens.add(novo);
                return new JSONObject().put("token", novo);
            case "posts/listar.json":
                return tokens.contains(token) ? listPosts(params, null) : (Object) 401;
            case "mobile/posts/listar.json":
                return user != null ? listPosts(params, user.getString("sub")) : (Object) 401;
            case "post-categorias/v2/listar.json":
                return listCategorias();
            case "post-comments/listar.json":
                return tokens.contains(token) ? listComments(params) : (Object) 401;
            case "mobile/post-comments/novo.json":
                return user != null ? wrap(newComment(params, user)) : (Object) 401;
            case "mobile/post-comments/excluir.json":
                return user != null ? wrap(deleteComment(params, user)) : (Object) 401;
            case "mobile/post-like/update.json":
                return user != null ? wrap(like(params, user)) : (Object) 401;
            case "post/compartilhamento/contabilizar.json":
                return tokens.contains(token) ? wrap(share(params)) : (Object) 401;
            case "gcm-usuarios/atualizar.json":
                return wrap(register(params));
            default:
                return null;
        }
    }

    private JSONObject listPosts(Map<String, String> params, String sub) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String descricao = params.getOrDefault("descricao", "").toLowerCase(Locale.ROOT);
        String categoria = params.getOrDefault("categoria_id", "");
        for (JSONObject post : posts) {
            if (post.getInt("ativo") == 1
                    && post.getString("descricao").toLowerCase(Locale.ROOT).contains(descricao)
                    && (categoria.isEmpty() || categoria.equals(post.getString("categoria_id")))) {
                found.add(post);
            }
        }

        String ordem = params.getOrDefault("ordenar_por", "");
        if (ordem.equals("compartilhamentos")) {
            found.sort((a, b) -> b.optInt("compartilhamentos") - a.optInt("compartilhamentos"));
        } else if (ordem.equals("random")) {
            // One shuffle for each token, so that its pages do not repeat posts
            Collections.shuffle(found, new Random(params.getOrDefault("token", "").hashCode()));
        } else {
            found.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        }

        int page = Math.max(1, Integer.parseInt(params.getOrDefault("pagina", "1")));
        int pageCount = (found.size() + PER_PAGE - 1) / PER_PAGE;
        JSONArray json = new JSONArray();
        for (JSONObject post : found.subList(Math.min(found.size(), (page - 1) * PER_PAGE), Math.min(found.size(), page * PER_PAGE))) {
            json.put(postJson(post, sub));
        }
        JSONObject pagination = new JSONObject()
                .put("page", page)
                .put("current", json.length())
                .put("count", found.size())
                .put("perPage", PER_PAGE)
                .put("pageCount", pageCount)
                .put("prevPage", page > 1)
                .put("nextPage", page < pageCount);
        return new JSONObject().put("posts", json).put("pagination", pagination);
    }

    private JSONObject postJson(JSONObject post, String sub) throws JSONException {
        int id = post.getInt("id");
        String arquivo = post.getString("arquivo");
        int comentarios = 0;
        for (JSONObject c : comments) {
            if (c.getInt("post_id") == id) {
                comentarios++;
            }
        }
        Map<String, String> curtiram = likes.get(id);
        return new JSONObject()
                .put("id", id)
                .put("descricao", post.getString("descricao"))
                .put("arquivo_duracao", post.getString("duracao"))
                .put("arquivo_url", base + "media/post-" + id + arquivo.substring(arquivo.lastIndexOf('.')))
                .put("arquivo_tamanho", Math.max(1, resource("arquivos/" + arquivo).length / 1024) + " KB")
                .put("capa_url", base + "imagens/" + post.getString("capa") + "?post=" + id)
                .put("arquivo_formato", post.getString("formato"))
                .put("curtidas", curtiram.size())
                .put("compartilhamentos", post.getInt("compartilhamentos"))
                .put("comentarios", comentarios)
                .put("curtiu", sub != null && curtiram.containsKey(sub) ? curtiram.get(sub) : JSONObject.NULL);
    }

    private JSONObject listCategorias() throws JSONException {
        JSONArray json = new JSONArray();
        for (int i = 0; i < categorias.length(); i++) {
            JSONObject c = categorias.getJSONObject(i);
            json.put(new JSONObject()
                    .put("id", c.getInt("id"))
                    .put("nome", c.getString("nome"))
                    .put("foto", base + "imagens/" + c.getString("capa") + "?categoria=" + c.getInt("id")));
        }
        return new JSONObject().put("categorias", json);
    }

    private JSONObject listComments(Map<String, String> params) throws JSONException {
        String post = params.getOrDefault("post", "");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : comments) {
            if (post.equals(c.getString("post_id"))) {
                found.add(0, c);
            }
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("pagina", "1")));
        JSONArray json = new JSONArray();
        for (JSONObject c : found.subList(Math.min(found.size(), (page - 1) * PER_PAGE), Math.min(found.size(), page * PER_PAGE))) {
            json.put(new JSONObject(c, new String[] {"id", "text", "created", "user"}));
        }
        return new JSONObject().put("comments", json);
    }

    private JSONObject newComment(Map<String, String> params, JSONObject user) throws JSONException {
        String text = params.getOrDefault("text", "").trim();
        JSONObject post = post(params.get("post_id"));
        if (text.isEmpty() || post == null) {
            return response("erro", text.isEmpty() ? "Precisa inserir algum texto" : "Post não encontrado");
        }
        String created = new SimpleDateFormat("yyMMddHHmmssZ", Locale.ROOT).format(new Date());
        JSONObject comment = comment(post.getInt("id"), text, created, user);
        comments.add(comment);
        return response("ok", "Comentário enviado").put("comment_id", comment.getInt("id"));
    }

    private JSONObject deleteComment(Map<String, String> params, JSONObject user) throws JSONException {
        for (Iterator<JSONObject> it = comments.iterator(); it.hasNext(); ) {
            JSONObject c = it.next();
            if (c.getString("id").equals(params.get("commentid"))) {
                if (!c.getJSONObject("user").getString("sub").equals(user.getString("sub"))) {
                    return response("erro", "Só quem escreveu o comentário pode excluí-lo");
                }
                it.remove();
                return response("ok", "Comentário excluído");
            }
        }
        return response("erro", "Comentário não encontrado");
    }

    private JSONObject like(Map<String, String> params, JSONObject user) throws JSONException {
        JSONObject post = post(params.get("post_id"));
        if (post == null) {
            return response("erro", "Post não encontrado");
        }
        Map<String, String> curtiram = likes.get(post.getInt("id"));
        String sub = user.getString("sub");
        boolean curtiu = curtiram.remove(sub) == null;
        if (curtiu) {
            curtiram.put(sub, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        }
        return response("ok", curtiu ? "Você curtiu" : "Você descurtiu").put("curtiu", curtiu);
    }

    private JSONObject share(Map<String, String> params) throws JSONException {
        JSONObject post = post(params.get("post"));
        if (post == null) {
            return response("erro", "Post não encontrado");
        }
        post.put("compartilhamentos", post.getInt("compartilhamentos") + 1);
        return response("ok", "Compartilhamento contabilizado").put("compartilhamentos", post.getInt("compartilhamentos"));
    }

    private JSONObject register(Map<String, String> params) throws JSONException {
        if (params.getOrDefault("gcm_regid", "").isEmpty()) {
            return response("erro", "gcm_regid é obrigatório");
        }
        String uuid = params.getOrDefault("uuid", UUID.randomUUID().toString());
        if (!devices.containsKey(uuid)) {
            devices.put(uuid, devices.size() + 1);
        }
        return response("ok", "Aparelho registrado").put("app_register_id", devices.get(uuid));
    }

    private JSONObject comment(int postId, String text, String created, JSONObject user) throws JSONException {
        return new JSONObject()
                .put("id", ++lastCommentId)
                .put("post_id", postId)
                .put("text", text)
                .put("created", created)
                .put("user", user);
    }

    private static JSONObject response(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private static JSONObject wrap(JSONObject response) throws JSONException {
        return new JSONObject().put("response", response);
    }

    private JSONObject post(String id) throws JSONException {
        for (JSONObject post : posts) {
            if (post.getString("id").equals(id)) {
                return post;
            }
        }
        return null;
    }

    /** The user named by an unsigned JWT ID token's payload (picture null if it has none), or null. */
    private static JSONObject user(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            return new JSONObject()
                    .put("sub", claims.getString("sub"))
                    .put("name", claims.getString("name"))
                    .put("picture", claims.has("picture") ? claims.getString("picture") : JSONObject.NULL);
        } catch (JSONException | RuntimeException e) {
            return null;
        }
    }

    /** media/post-<id>.<ext> is a post's own file; imagens/<name> is a picture by its name. */
    private void serveFile(HttpExchange exchange, String path) throws IOException, JSONException {
        String name = path.substring(path.indexOf('/') + 1);
        if (path.startsWith("media/")) {
            JSONObject post = post(name.replaceAll("^post-(\\d+)\\..*$", "$1"));
            name = post == null ? "" : post.getString("arquivo");
        }
        byte[] bytes = name.isEmpty() || name.contains("/") ? null : resource("arquivos/" + name);
        if (bytes == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, name.endsWith(".mp4") ? "video/mp4" : "image/png", bytes);
        }
    }

    private static byte[] resource(String name) {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
