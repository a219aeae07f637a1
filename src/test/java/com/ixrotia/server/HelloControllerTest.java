/*
 * Checks that the greeting endpoint HTML-escapes its path variable, so "<b>Ann" comes back as
 * entity text rather than markup.
 */
package com.ixrotia.server;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;

@SpringBootTest
@AutoConfigureMockMvc
class HelloControllerTest {

    @Autowired
    private MockMvc mvc;

    @Test
    void greetsWithTheNameEscaped() throws Exception {
        // The path variable is expanded into the URI by MockMvc, and the reply must match exactly,
        // including the comma.
        mvc.perform(get("/hello/{name}", "<b>Ann")).andExpect(content().string("Hello, &lt;b&gt;Ann"));
    }
}
