/*
 * Answers GET /ok with the plain text ok, a fixed reply that does no other work.
 */
package com.torrorex.serverless.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class RootController {

    private static final Logger log = LoggerFactory.getLogger(RootController.class);

    @GetMapping(path = "/ok")
    public String ok() {
        return "ok";
    }

}
