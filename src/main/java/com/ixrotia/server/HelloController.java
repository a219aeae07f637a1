/*
 * Answers /hello/{name} with a greeting whose name is HTML-escaped, e.g. "<b>" becomes
 * "&lt;b&gt;".
 */
package com.ixrotia.server;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
public class HelloController {
    @GetMapping("/hello/{name}")
    public String echo(@PathVariable String name) { 
        // Escaping keeps markup in the path from being returned as live HTML.
        return "Hello, " + HtmlUtils.htmlEscape(name);
    }
}
