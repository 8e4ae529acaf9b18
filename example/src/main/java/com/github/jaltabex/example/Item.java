package com.github.jaltabex.example;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;

import lombok.Data;

/**
 * tenant_id is not mapped: the tenant parser adds it to each statement.
 */
@Data
public class Item {

    @TableId(type = IdType.AUTO)
    private Long id;

    private String name;
}
