/*
 * Inherits CRUD and paged queries for Item from BaseMapper.
 */
package com.github.jaltabex.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ItemMapper extends BaseMapper<Item> {
}
