/*
 * A page of results with its total row count, page number, page size and derived page count.
 */
package com.talvivo.blog.common.page;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;
import java.util.List;

/**
 * 分页结果
 */
@Data
@NoArgsConstructor
public class PageResult<T> implements Serializable {

    private List<T> list;
    private long total;
    private long pageNum;
    private long pageSize;
    private long pages;

    public PageResult(List<T> list, long total, long pageNum, long pageSize) {
        this.list = list;
        this.total = total;
        this.pageNum = pageNum;
        this.pageSize = pageSize;
        // Ceiling division. A total of 21 with pageSize 10 gives (21 + 9) / 10 = 3 pages, and a
        // total of 0 gives 0. A page size of zero or less gives 0 pages instead of dividing by
        // zero.
        this.pages = pageSize > 0 ? (total + pageSize - 1) / pageSize : 0;
    }

    public static <T> PageResult<T> of(List<T> list, long total, long pageNum, long pageSize) {
        return new PageResult<>(list, total, pageNum, pageSize);
    }
}
