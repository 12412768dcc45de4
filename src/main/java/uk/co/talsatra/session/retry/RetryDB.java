package uk.co.talsatra.session.retry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.sleepycat.bind.tuple.LongBinding;
import com.sleepycat.je.Cursor;
import com.sleepycat.je.Database;
import com.sleepycat.je.DatabaseConfig;
import com.sleepycat.je.DatabaseEntry;
import com.sleepycat.je.Durability;
import com.sleepycat.je.Durability.SyncPolicy;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.je.OperationStatus;

/**
 * The records waiting for retry, kept in a Berkeley DB JE database under keys that rise with each
 * record added, so that they outlive the program.
 */
public class RetryDB<T> {
	/**
	 * A stored record and the number of retries that have failed.
	 */
	public static class RetryRecord<T> implements Serializable {
		private static final long serialVersionUID = 1L;
		
		final T record;
		int retries;
		
		RetryRecord(T record) {
			this.record = record;
		}
	}
	
	private final Environment environment;
	private final Database database;
	private final AtomicLong nextKey;
	
	/**
	 * Creates the folder and the database when they do not exist. Every write is committed with
	 * the given sync policy.
	 */
	public RetryDB(String dbPath, String dbName, SyncPolicy syncPolicy) {
		File folder = new File(dbPath);
		folder.mkdirs();
		EnvironmentConfig envConfig = new EnvironmentConfig();
		envConfig.setAllowCreate(true);
		envConfig.setTransactional(true);
		envConfig.setDurability(new Durability(syncPolicy, syncPolicy, Durability.ReplicaAckPolicy.NONE));
		environment = new Environment(folder, envConfig);
		
		DatabaseConfig dbConfig = new DatabaseConfig();
		dbConfig.setAllowCreate(true);
		dbConfig.setTransactional(true);
		database = environment.openDatabase(null, dbName, dbConfig);
		
		// New keys follow the last one stored by an earlier program.
		DatabaseEntry key = new DatabaseEntry();
		try (Cursor cursor = database.openCursor(null, null)) {
			boolean found = cursor.getLast(key, new DatabaseEntry(), null) == OperationStatus.SUCCESS;
			nextKey = new AtomicLong(found ? LongBinding.entryToLong(key) + 1 : 0);
		}
	}
	
	public void addRecord(T record) throws IOException {
		put(nextKey.getAndIncrement(), new RetryRecord<T>(record));
	}
	
	public void put(long key, RetryRecord<T> record) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(record);
		}
		database.put(null, keyEntry(key), new DatabaseEntry(bytes.toByteArray()));
	}
	
	public void delete(long key) {
		database.delete(null, keyEntry(key));
	}
	
	/**
	 * Every stored record by its key, oldest first.
	 */
	@SuppressWarnings("unchecked")
	public TreeMap<Long, RetryRecord<T>> getAll() throws IOException, ClassNotFoundException {
		TreeMap<Long, RetryRecord<T>> records = new TreeMap<Long, RetryRecord<T>>();
		DatabaseEntry key = new DatabaseEntry();
		DatabaseEntry data = new DatabaseEntry();
		try (Cursor cursor = database.openCursor(null, null)) {
			while (cursor.getNext(key, data, null) == OperationStatus.SUCCESS) {
				try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data.getData(), data.getOffset(), data.getSize()))) {
					records.put(LongBinding.entryToLong(key), (RetryRecord<T>) in.readObject());
				}
			}
		}
		return records;
	}
	
	public long countAll() {
		return database.count();
	}
	
	/**
	 * Writes and syncs to disk what the sync policy has left in memory.
	 */
	public void flush() {
		environment.flushLog(true);
	}
	
	public void close() {
		database.close();
		environment.close();
	}
	
	private static DatabaseEntry keyEntry(long key) {
		DatabaseEntry entry = new DatabaseEntry();
		LongBinding.longToEntry(key, entry);
		return entry;
	}
}
