/*
 * Drives the example application end to end through MockMvc and checks the code and msg of each
 * error body. A nested controller, imported into the context, throws the exception kinds that the
 * item endpoints never raise, so each branch of the handler can be reached by URL. The paging test
 * expects the current tenant to own exactly two rows, apple and pear.
 */
package com.github.jaltabex.example;

import static org.hamcrest.Matchers.anyOf;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import com.github.jaltabex.common.core.enums.CoreExCodeEnum;
import com.github.jaltabex.common.core.exception.CoreException;
import com.github.jaltabex.common.core.exception.RpcInvokeException;
import com.github.jaltabex.common.support.enums.MysqlErrorCodeEnum;

import java.io.IOException;
import java.sql.SQLException;

import org.apache.ibatis.exceptions.PersistenceException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest
@AutoConfigureMockMvc
@Import(ExampleApplicationTest.FailController.class)
class ExampleApplicationTest {

    /**
     * Raises what the example itself has no call for.
     */
    @RestController
    static class FailController {

        @GetMapping("/fail/core")
        void core() {
            // Code 1002 has no friendly message, so the test expects this msg back unchanged.
            throw new CoreException(1002, "库存不足");
        }

        @GetMapping("/fail/exception")
        void exception() throws IOException {
            // A checked exception with no code of its own, so the test expects the generic FAIL
            // pair.
            throw new IOException("disk");
        }

        @GetMapping("/fail/integrity")
        void integrity(@RequestParam int vendor) {
            // SQL state 23000 with a vendor code chosen by the request lets one endpoint cover
            // both a listed and an unlisted MySQL code.
            throw new DataIntegrityViolationException("insert", new SQLException("insert", "23000", vendor));
        }

        @GetMapping("/fail/persistence")
        void persistence() {
            // The SQLException sits two causes deep, yet the test still expects the 1048
            // description, so the handler must walk the cause chain.
            throw new PersistenceException(new RuntimeException(new SQLException("insert", "23000", 1048)));
        }

        @GetMapping("/fail/rpc")
        void rpc(@RequestParam(required = false) Integer code) {
            // The code is null when the parameter is absent.
            throw new RpcInvokeException(code, "timeout");
        }
    }

    @Autowired
    private MockMvc mvc;

    /**
     * Checks only code and msg, the two fields that the example handler writes.
     */
    private void expect(RequestBuilder request, Object code, String msg) throws Exception {
        mvc.perform(request).andExpect(jsonPath("$.code").value(code)).andExpect(jsonPath("$.msg").value(msg));
    }

    private static RequestBuilder postItem(String body) {
        return post("/items").contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void pagesOnlyItsTenantsRows() throws Exception {
        // contains is order-sensitive, so apple must come before pear. The total of 2 also shows
        // that the count query is filtered by tenant.
        mvc.perform(get("/items?page=1&size=10"))
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.records[*].name", contains("apple", "pear")));
    }

    @Test
    void coreExceptionKeepsCodeAndMsg() throws Exception {
        expect(get("/fail/core"), 1002, "库存不足");
    }

    @Test
    void friendlyMsgReplacesMsg() throws Exception {
        // id 3 is another tenant's row, so it is not found
        expect(get("/items/3"), ItemController.ITEM_NOT_FOUND, "商品不存在");
    }

    @Test
    void otherExceptionFails() throws Exception {
        expect(get("/fail/exception"), CoreExCodeEnum.FAIL.getCode(), CoreExCodeEnum.FAIL.getDesc());
    }

    @Test
    void illegalArgumentIsIllegalParam() throws Exception {
        // The blank name trips Assert.hasText, and the test expects that assertion's message under
        // the ILLEGAL_PARAM code.
        expect(postItem("{\"name\":\"\"}"), CoreExCodeEnum.ILLEGAL_PARAM.getCode(), "商品名称不能为空");
    }

    @Test
    void unreadableBodyIsIllegalParam() throws Exception {
        // Truncated JSON cannot be parsed, so the test expects a fixed message rather than the
        // parser's own text.
        expect(postItem("{"), CoreExCodeEnum.ILLEGAL_PARAM.getCode(), "参数缺失或参数格式错误");
    }

    @Test
    void constraintViolationsAreJoined() throws Exception {
        // Both @Min checks fail, and the violations arrive in no fixed order, so either order
        // joined by ';' is accepted.
        mvc.perform(get("/items?page=0&size=0"))
                .andExpect(jsonPath("$.code").value(CoreExCodeEnum.ILLEGAL_PARAM.getCode()))
                .andExpect(jsonPath("$.msg", anyOf(is("page不能小于1;size不能小于1"), is("size不能小于1;page不能小于1"))));
    }

    @Test
    void mysqlVendorCodeGivesItsDesc() throws Exception {
        Integer mysqlFail = CoreExCodeEnum.MYSQL_FAIL.getCode();
        // 1062 is listed, so its own description is expected.
        expect(get("/fail/integrity?vendor=1062"), mysqlFail, MysqlErrorCodeEnum.DUPLICATE_ENTRY.getDesc());
        expect(get("/fail/persistence"), mysqlFail, MysqlErrorCodeEnum.COLUMN_CANNOT_BE_NULL.getDesc());
        // 9999 is not in MysqlErrorCodeEnum, so the MYSQL_FAIL description is the fallback.
        expect(get("/fail/integrity?vendor=9999"), mysqlFail, CoreExCodeEnum.MYSQL_FAIL.getDesc());
        // H2's own code for the unique key is no MySQL code
        expect(postItem("{\"name\":\"apple\"}"), mysqlFail, CoreExCodeEnum.MYSQL_FAIL.getDesc());
    }

    @Test
    void rpcExceptionKeepsCodeWithRpcDesc() throws Exception {
        // An RPC error keeps its own code, 3001 here, but shows the RPC_FAIL description.
        expect(get("/fail/rpc?code=3001"), 3001, CoreExCodeEnum.RPC_FAIL.getDesc());
        // With no code given, RPC_FAIL's 502 fills the gap.
        expect(get("/fail/rpc"), CoreExCodeEnum.RPC_FAIL.getCode(), CoreExCodeEnum.RPC_FAIL.getDesc());
    }
}
