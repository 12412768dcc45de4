package uk.co.talsatra.session.retry;

import java.io.Serializable;

/**
 * Retries one stored record. A handler may be stored with its record, hence Serializable.
 */
public interface RetryHandlerInterface<T> extends Serializable {
	/**
	 * @return true when the record was delivered and can be deleted
	 */
	public boolean retry(T record) throws Exception;
}
