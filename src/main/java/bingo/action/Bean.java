/*
 * Mutable holder for an id, a creation date and a memo; its setters let request values be bound
 * onto it, as TestAction.check does.
 */
package bingo.action;

import java.util.Date;

public class Bean {

	private Long id;

	private Date createDate;

	private String memo;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
