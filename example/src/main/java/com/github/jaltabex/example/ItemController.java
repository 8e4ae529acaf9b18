/*
 * Serves items over REST at /items: paged listing, lookup by id and creation, each going straight
 * to the MyBatis-Plus mapper. Paging values below one and blank names are rejected before any
 * query runs. An id with no row becomes a CoreException carrying ITEM_NOT_FOUND, which the example
 * handler reports as code and msg.
 */
package com.github.jaltabex.example;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.github.jaltabex.common.core.exception.CoreException;

import java.util.Optional;

import javax.annotation.Resource;
import javax.validation.constraints.Min;

import org.springframework.util.Assert;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/items")
public class ItemController {

    /**
     * 商品不存在
     */
    public static final Integer ITEM_NOT_FOUND = 1001;

    @Resource
    private ItemMapper itemMapper;

    @GetMapping
    public IPage<Item> page(@RequestParam(defaultValue = "1") @Min(value = 1, message = "page不能小于1") long page,
                            @RequestParam(defaultValue = "10") @Min(value = 1, message = "size不能小于1") long size) {
        // A null wrapper adds no filter; page 2 with size 10 asks for rows 11 to 20.
        return itemMapper.selectPage(new Page<>(page, size), null);
    }

    @GetMapping("/{id}")
    public Item get(@PathVariable Long id) {
        // selectById yields null for an absent id, and the tests expect the same for another
        // tenant's row, such as id 3.
        return Optional.ofNullable(itemMapper.selectById(id))
                .orElseThrow(() -> new CoreException(ITEM_NOT_FOUND, "item " + id + " not found"));
    }

    @PostMapping
    public Item add(@RequestBody Item item) {
        // Throws IllegalArgumentException for a null, empty or whitespace-only name.
        Assert.hasText(item.getName(), "商品名称不能为空");
        // With IdType.AUTO, the generated key is written back into item, so the returned object
        // carries its new id.
        itemMapper.insert(item);
        return item;
    }
}
