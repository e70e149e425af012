package com.talvivo.blog.main.tag.mapper;

import com.mybatisflex.core.BaseMapper;
import com.talvivo.blog.main.tag.entity.Tag;

import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

/**
 * 标签 Mapper
 *
 */
public interface TagMapper extends BaseMapper<Tag> {

    /**
     * 查询启用的标签列表
     */
    @Select("SELECT * FROM blog_tag WHERE status = 0 AND deleted = 0 ORDER BY article_count DESC")
    List<Tag> selectEnabledList();

    // 分页查询标签列表（手动limit）
    @Select("SELECT * FROM blog_tag WHERE status = 0 AND deleted = 0 ORDER BY article_count DESC LIMIT #{offset}, #{pageSize}")
    List<Tag> selectPageList(@Param("offset") int offset, @Param("pageSize") int pageSize);

    // 统计标签总数
    @Select("SELECT COUNT(*) FROM blog_tag WHERE status = 0 AND deleted = 0")
    long countTags();
}
