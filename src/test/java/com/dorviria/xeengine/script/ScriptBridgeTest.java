/*
 * Tests both directions of the script bridge over the Lua engine. Java calls functions in named
 * Lua tables, either directly for a return value or asynchronously with a callback. Lua calls Java
 * handlers registered under a name, either as a class for static methods or as an instance.
 * Results are read from printed log lines and the base class's error list, and engine.render
 * drains queued work. Every handler is unregistered after each test.
 */
package com.dorviria.xeengine.script;

import com.dorviria.EngineTestBase;
import com.dorviria.xeengine.lua.XELuaEngine;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScriptBridgeTest extends EngineTestBase {

    /**
     * Registered as a class, so the bridge resolves its static echo.
     */
    public static class StaticHandler {
        public static String echo(String message) {
            return "static " + message;
        }
    }

    public static class Handler {
        /**
         * Keeps the callback Lua passes to later, so the test can fire it afterwards from any
         * thread.
         */
        ScriptBridge.Callback pending;

        public String echo(String message) {
            return "instance " + message;
        }

        public void later(String message, ScriptBridge.Callback callback) {
            pending = callback;
        }
    }

    @After
    public void unregister() {
        ScriptBridge.unregistAll();
    }

    @Test
    public void javaCallsLua() throws Exception {
        run(10, 10);
        XELuaEngine.getInstance().executeScriptString("ui = {}\n"
                + "function ui.greet(m) return 'hi ' .. m end\n"
                + "function ui.ask(m, reply) reply(m .. '?') reply('twice') end\n"
                + "print('ready', 1)");
        // Lua's print joins its arguments with a tab.
        assertLogged("ready\t1");
        assertEquals("hi bob", ScriptBridge.call("ui", "greet", "bob"));

        final String[] offThread = {"not called"};
        // The array starts non-null, so the null checked below shows that the call returned null
        // off the render thread.
        Thread other = new Thread(() -> offThread[0] = ScriptBridge.call("ui", "greet", "ann"));
        other.start();
        other.join();
        assertNull("only the render thread gets the answer", offThread[0]);

        final List<String> replies = new ArrayList<>();
        // Replies arrive only on render, and the callback fires once even though ask replies
        // twice; a null callback is accepted.
        ScriptBridge.callAsync("ui", "ask", "x", replies::add);
        ScriptBridge.callAsync("ui", "ask", "y", null);
        assertTrue(replies.isEmpty());
        engine.render();
        assertEquals("a callback fires once", List.of("x?"), replies);

        // An unknown table name gives null.
        assertNull(ScriptBridge.call("nobody", "greet", "bob"));
        XELuaEngine.getInstance().executeScriptString("error('boom')");
        assertEquals(2, errors.size());
        // The second recorded error ends with the message that the script passed to error.
        assertTrue(errors.get(1), errors.get(1).endsWith("boom"));

        // Ending the engine closes the Lua state; the next run starts a fresh one.
        engine.endEngine();
        run(10, 10);
        // The fresh Lua state has no ui table, so the call gives null.
        assertNull(ScriptBridge.call("ui", "greet", "bob"));
    }

    @Test
    public void luaCallsJava() throws Exception {
        run(10, 10);
        Handler handler = new Handler();
        ScriptBridge.regist(StaticHandler.class, "static");
        ScriptBridge.regist(handler, "inst");
        XELuaEngine.getInstance().executeScriptString(
                "print(ScriptBridge.call('static', 'echo', 'a'))\n"
                + "print(ScriptBridge.call('inst', 'echo', 'b'))\n"
                + "print(ScriptBridge.call('nobody', 'echo', 'c'))\n"
                + "print(ScriptBridge.call('inst', 'missing', 'd'))\n"
                + "ScriptBridge.callAsync('inst', 'later', 'e', function(r) print('got ' .. r) end)");
        assertLogged("static a");
        assertLogged("instance b");
        // An unknown handler and an unknown method each print nil, so "nil" appears exactly twice.
        assertEquals("no handler, no method", 2, Collections.frequency(lines, "nil"));

        // Called on this thread, the Lua callback runs at once; from another thread it waits for
        // the next render.
        handler.pending.call("now");
        assertLogged("got now");
        Thread other = new Thread(() -> handler.pending.call("later"));
        other.start();
        other.join();
        assertFalse(log().contains("got later"));
        engine.render();
        assertLogged("got later");

        // Once the name is unregistered, calls to it from Lua return nil.
        ScriptBridge.unregist("inst");
        XELuaEngine.getInstance().executeScriptString("print('after', ScriptBridge.call('inst', 'echo', 'b'))");
        assertLogged("after\tnil");
    }
}
