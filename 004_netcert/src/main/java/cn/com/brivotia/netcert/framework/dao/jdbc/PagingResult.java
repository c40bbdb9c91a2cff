package cn.com.brivotia.netcert.framework.dao.jdbc;

/**
 * One page of a query: the rows of the page and the total row count of the whole query.
 */
public class PagingResult {
	/**
	 * Counts the rows of the whole query; queryResult holds only the rows of this page, so the
	 * number of pages comes from totalRow and pageSize.
	 */
	private int totalRow;
	private int pageNum;
	private int pageSize;
	private QueryResult queryResult;

	public int getTotalRow() {
		return totalRow;
	}

	public void setTotalRow(int totalRow) {
		this.totalRow = totalRow;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public QueryResult getQueryResult() {
		return queryResult;
	}

	public void setQueryResult(QueryResult queryResult) {
		this.queryResult = queryResult;
	}
}
