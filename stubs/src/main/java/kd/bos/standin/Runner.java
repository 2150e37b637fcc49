// The start: plays the platform's part. It reads a scenario, one action per line, and prints what each step shows.
package kd.bos.standin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;

public final class Runner {
    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner <scenario file>");
            System.exit(2);
        }
        int failed = run(Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8).toArray(new String[0]));
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs the lines in order; a step that fails is reported and the next one runs. Returns the failed steps. */
    public static int run(String... lines) {
        int failed = 0;
        for (String line : lines) {
            String text = line.trim();
            if (text.isEmpty() || text.startsWith("#")) {
                continue;
            }
            System.out.println("> " + text);
            kd.bos.cache.ThreadCache.clear();
            try {
                step(text);
            } catch (Exception e) {
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                if (cause instanceof KDBizException) {
                    // a business error ends the request; the user sees its message
                    Screen.show("error: " + cause.getMessage());
                } else {
                    Screen.show("! " + cause);
                    failed++;
                }
            }
            for (String shown : Screen.drain()) {
                System.out.println("  " + shown);
            }
        }
        return failed;
    }

    private static void step(String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        switch (words[0]) {
            case "login":
                String[] ids = rest.split("\\s+");
                RequestContext.get().setUserId(ids[0]);
                if (ids.length > 1) {
                    RequestContext.get().setOrgId(Long.parseLong(ids[1]));
                }
                if (ids.length > 3) {
                    RequestContext.get().setTenantId(ids[2]);
                    RequestContext.get().setAccountId(ids[3]);
                }
                System.out.println("  user " + ids[0] + ", org " + RequestContext.get().getOrgId());
                break;
            case "sql":
                int count = Database.with(con -> {
                    try (PreparedStatement ps = Database.prepare(con, rest, null)) {
                        return ps.executeUpdate();
                    }
                });
                System.out.println("  " + count + " row(s)");
                break;
            case "query":
                query(rest);
                break;
            case "call":
                call(rest);
                break;
            case "publish":
                publish(rest);
                break;
            case "open":
            case "menu":
            case "list":
                String[] parts = rest.split("\\s+");
                FormShowParameter parameter = "list".equals(words[0]) ? new ListShowParameter() : new FormShowParameter();
                if (parameter instanceof ListShowParameter) {
                    ((ListShowParameter) parameter).setBillFormId(parts[0]);
                }
                parameter.setFormId(parts[0]);
                for (int i = 1; i < parts.length; i++) {
                    String[] pair = parts[i].split("=", 2);
                    String value = pair.length > 1 ? pair[1] : "";
                    parameter.setCustomParam(pair[0], value.startsWith("[") || value.startsWith("{") ? JSON.parse(value) : value);
                }
                Screen.open(parameter, "menu".equals(words[0]) ? Screen.mainWindow() : null);
                break;
            case "set":
                String[] field = rest.split("\\s+", 2);
                String[] cell = rest.split("\\s+", 3);
                if (cell.length == 3 && cell[2].matches("\\d+")
                        && Screen.current().getModel().getDataEntityType().getProperty(cell[0]) == null) {
                    Screen.current().getModel().setValue(cell[0], cell[1], Integer.parseInt(cell[2]));
                    break;
                }
                Screen.current().getModel().setValue(field[0], field.length > 1 ? field[1] : null);
                break;
            case "expand":
                String[] expand = rest.split("\\s+");
                ((TreeView) Screen.current().getControl(expand[0])).queryChildren(expand[1]);
                break;
            case "search":
                String[] search = rest.split("\\s+", 2);
                kd.bos.form.control.Search box = Screen.current().getControl(search[0]);
                if (search.length > 1 && search[1].startsWith("[")) {
                    // conditions on the box's fields, as JSON: [{"fieldName": [...], "value": [...]}, ...]
                    box.enter(JSON.parseObject(search[1], new com.alibaba.fastjson.TypeReference<List<java.util.Map<String, Object>>>() {
                    }));
                } else {
                    box.enter(search.length > 1 ? search[1] : "");
                }
                break;
            case "read":
                read(rest);
                break;
            case "click":
                Screen.current().click(rest);
                break;
            case "op":
                Screen.current().invokeOperation(rest);
                break;
            case "f7":
                ((BasedataEdit) Screen.current().getControl(rest)).showF7();
                break;
            case "node":
                String[] node = rest.split("\\s+");
                ((TreeView) Screen.current().getControl(node[0])).click(node[1]);
                break;
            case "dblclick":
                list().doubleClick(rest);
                break;
            case "link":
                list().hyperLinkClick(rest);
                break;
            case "select":
                list().select((Object[]) rest.split("\\s+"));
                break;
            case "answer":
                Screen.current().answer(MessageBoxResult.valueOf(rest));
                break;
            case "return":
                FormView child = Screen.current();
                child.returnDataToParent(JSON.parse(rest));
                child.close();
                break;
            case "close":
                Screen.current().close();
                break;
            case "filter":
                filter(rest);
                break;
            case "tab":
                Screen.tab(rest);
                break;
            case "run":
                ((Runnable) Class.forName(rest).getDeclaredConstructor().newInstance()).run();
                System.out.println("  ran " + rest);
                break;
            case "cache":
                for (java.util.Map.Entry<String, Object> e : CacheFactory.getCommonCacheFactory()
                        .getDistributeSessionlessCache(rest, null).entries().entrySet()) {
                    System.out.println("  " + e.getKey() + " = " + e.getValue());
                }
                break;
            case "control":
                control(rest);
                break;
            case "show":
                for (String shown : Screen.current().state()) {
                    Screen.show(shown);
                }
                break;
            case "upload":
                String[] upload = rest.split("\\s+", 2);
                ((Toolbar) Screen.current().getControl(upload[0])).upload(upload[1]);
                break;
            case "sort":
                list().sort(rest);
                break;
            case "rows":
                String[] grid = rest.split("\\s+");
                int[] indexes = new int[grid.length - 1];
                for (int i = 1; i < grid.length; i++) {
                    indexes[i - 1] = Integer.parseInt(grid[i]);
                }
                ((EntryGrid) Screen.current().getControl(grid[0])).selectRows(indexes);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + words[0]);
        }
    }

    private static ListView list() {
        FormView list = Screen.current();
        if (!(list instanceof ListView)) {
            throw new IllegalStateException("the current form is not a list");
        }
        return (ListView) list;
    }

    /** filter <field> <from> <to>: the list's filter container keeps the field from one day to the end of another. */
    private static void filter(String text) throws java.text.ParseException {
        String[] words = text.split("\\s+");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        Date from = day.parse(words[1]);
        Date to = new Date(day.parse(words[2]).getTime() + 86399000L);
        list().filter(new QFilter(words[0], ">=", from).and(new QFilter(words[0], "<=", to)));
    }

    private static void query(String sql) {
        Database.with(con -> {
            try (PreparedStatement ps = Database.prepare(con, sql, null); ResultSet rs = ps.executeQuery()) {
                List<String> labels = new ArrayList<>();
                List<Object[]> rows = Database.read(rs, labels);
                System.out.println("  " + String.join(" | ", labels));
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                for (Object[] row : rows) {
                    StringBuilder sb = new StringBuilder("  ");
                    for (int i = 0; i < row.length; i++) {
                        Object v = row[i];
                        sb.append(i == 0 ? "" : " | ").append(v instanceof Date ? format.format((Date) v) : v);
                    }
                    System.out.println(sb);
                }
                System.out.println("  (" + rows.size() + " row(s))");
                return null;
            }
        });
    }

    /** publish <region> <queue> <class> <json>: a message from elsewhere in the platform arrives on a queue. */
    private static void publish(String text) throws ClassNotFoundException {
        String[] words = text.split("\\s+", 4);
        Object message = JSON.parseObject(words[3], Class.forName(words[2]));
        MessagePublisher publisher = MQFactory.get().createSimplePublisher(words[0], words[1]);
        publisher.publish(message);
        publisher.close();
    }

    /** call <class> <method> [json args ...]: a static method, or one of the registered service, or of a new instance. */
    private static void call(String text) throws Exception {
        String[] words = text.split("\\s+", 3);
        Class<?> cls = Class.forName(words[0]);
        List<Object> args = new ArrayList<>();
        if (words.length > 2) {
            DefaultJSONParser parser = new DefaultJSONParser(words[2]);
            while (parser.getLexer().token() != JSONToken.EOF) {
                args.add(parser.parse());
            }
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(words[1]) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), m.getGenericParameterTypes()[i]);
            }
            Object target = null;
            if (!Modifier.isStatic(m.getModifiers())) {
                target = Registry.lookup(cls.getName());
                if (target == null) {
                    target = cls.getDeclaredConstructor().newInstance();
                }
            }
            Object result = m.invoke(target, values);
            if (result instanceof FormShowParameter) {
                // a form's show(...) gives the parameter the platform opens, over the form open now
                Screen.open((FormShowParameter) result, Screen.isEmpty() ? null : Screen.current());
            } else if (m.getReturnType() != void.class) {
                System.out.println("  = " + JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat));
            }
            return;
        }
        throw new NoSuchMethodException(cls.getName() + "." + words[1] + " with " + args.size() + " argument(s) "
                + Arrays.toString(args.toArray()));
    }

    /** control <key> <method> [json args ...]: a public method of a control of the current form, as a plug-in or the client calls it. */
    private static void control(String text) throws Exception {
        String[] words = text.split("\\s+", 3);
        Object control = Screen.current().getControl(words[0]);
        if (control == null) {
            throw new IllegalArgumentException("the current form has no control " + words[0]);
        }
        List<Object> args = new ArrayList<>();
        DefaultJSONParser parser = new DefaultJSONParser(words.length > 2 ? words[2] : "");
        while (parser.getLexer().token() != JSONToken.EOF) {
            args.add(parser.parse());
        }
        for (Method m : control.getClass().getMethods()) {
            Object[] values = m.getName().equals(words[1]) && m.getParameterCount() == args.size() ? convert(args, m.getGenericParameterTypes()) : null;
            if (values != null) {
                Object result = m.invoke(control, values);
                if (m.getReturnType() != void.class) {
                    System.out.println("  = " + JSON.toJSONString(result));
                }
                return;
            }
        }
        throw new NoSuchMethodException(control.getClass().getName() + "." + words[1] + " for " + args);
    }

    /** The JSON values as the parameter types, or null when they do not fit them (a JSON array fits only arrays and lists). */
    private static Object[] convert(List<Object> args, Type[] types) {
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Class<?> type = TypeUtils.getRawClass(types[i]);
            boolean many = type.isArray() || Collection.class.isAssignableFrom(type);
            if (args.get(i) != null && args.get(i) instanceof JSONArray != many) {
                return null;
            }
            try {
                values[i] = JSON.parseObject(JSON.toJSONString(args.get(i)), types[i]);
            } catch (JSONException e) {
                return null;
            }
        }
        return values;
    }

    /** read <field> <regex>: the current user reads their last message and types what the regex's group finds. */
    private static void read(String text) {
        String[] words = text.split("\\s+", 2);
        String message = kd.bos.servicehelper.workflow.MessageCenterServiceHelper.lastMessageTo(RequestContext.get().getCurrUserId());
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(words[1]).matcher(message == null ? "" : message);
        if (!m.find()) {
            throw new IllegalStateException("no message of user " + RequestContext.get().getUserId() + " matches " + words[1]);
        }
        Screen.current().getModel().setValue(words[0], m.groupCount() > 0 ? m.group(1) : m.group());
    }
}
