/*
 * Gives scripts a console-style logger backed by SLF4J. Callers reach it through a static instance
 * that Spring fills in when the bean is initialised.
 */
package com.torrorex.serverless.console;

import com.torrorex.Conv;
import com.torrorex.serverless.ScriptUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class ConsoleFunctions implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ConsoleFunctions.class);


    /**
     * Null until Spring calls afterPropertiesSet; a second bean of this class would overwrite it.
     */
    public static ConsoleFunctions INSTANCE;


    @Override
    public void afterPropertiesSet() throws Exception {
        INSTANCE = this;
    }


    /**
     * With one argument the value goes through Conv.asString. With more, the first must be a
     * String used as an SLF4J pattern, so log("a={} b={}", 1, 2) writes a=1 b=2. No arguments log
     * nothing.
     */
    public void log(Object... args) {
        if(args.length == 1) {
            log.info(Conv.asString(args[0]));
        } else if(args.length > 1) {
            log.info((String) args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /**
     * Same argument rules as log, at error level; a non-String first argument among several throws
     * ClassCastException.
     */
    public void error(Object... args) {
        if(args.length == 1) {
            log.error(Conv.asString(args[0]));
        } else if(args.length > 1) {
            log.error((String) args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }

    public void debugIt(Object... args) {
        Object[] javaObj = new Object[args.length];
        for(int i = 0; i < args.length; i++) {
            javaObj[i] = ScriptUtils.toValue(args[i]);
        }
        throw new RuntimeException("lookup");
    }


}
