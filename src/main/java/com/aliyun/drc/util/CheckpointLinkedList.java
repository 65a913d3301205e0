/*
 * Keeps pending elements in insertion order in a circular doubly linked list with a sentinel
 * header, capped at 8192 map entries. Producers block while the list is full, and each removal
 * wakes one waiter. A map from element to node lets removal find its node directly. min follows
 * the oldest finished position.
 */
package com.aliyun.drc.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CheckpointLinkedList<E> {
	public class Entry<E> {
		private E element;
		private Entry<E> next;
		private Entry<E> prev;

		public Entry(E element) {
			this.element = element;
			this.prev = null;
			this.next = null;
		}

		public Entry(E element, Entry<E> next, Entry<E> prev) {
			this.element = element;
			this.next = next;
			this.prev = prev;
		}

		public void setNext(Entry<E> next) {
			this.next = next;
		}

		public void setPrev(Entry<E> prev) {
			this.prev = prev;
		}

		public Entry<E> getNext() {
			return next;
		}

		public Entry<E> getPrev() {
			return prev;
		}
	}

	/**
	 * header.next is the oldest entry and header.prev the newest. The list is empty when the
	 * header points to itself.
	 */
	private Entry<E> header = new Entry<E>(null);
	private ReentrantLock lock = new ReentrantLock();
	private Condition full = lock.newCondition();
	private int threshold = 8192;
	private Map<E, Entry> entryMap = new ConcurrentHashMap<E, Entry>();
	private volatile E min;

	public CheckpointLinkedList() {
		header.setNext(header);
		header.setPrev(header);
	}

	public void putElementCheckpointQueue(E e) {
		try {
			lock.lock();
			// Loops because a woken thread must recheck the count before inserting.
			while (entryMap.size() >= threshold) {
				full.await();
			}

			Entry<E> newEntry = new Entry<E>(e);
			// Links the new node between the current tail and the header, so it becomes the
			// newest.
			header.getPrev().setNext(newEntry);
			newEntry.setPrev(header.getPrev());
			newEntry.setNext(header);
			header.setPrev(newEntry);

			entryMap.put(e, newEntry);
		} catch (InterruptedException e1) {
			// interrupted while waiting for space: the element is dropped and the interrupt kept
			Thread.currentThread().interrupt();
		} finally {
			lock.unlock();
		}
	}

	public void removeElementFromCheckpointQueue(E e) {
		try {
			lock.lock();
			Entry entry = entryMap.get(e);

			// Only removing the oldest entry moves min. With a, b and c queued, removing b leaves
			// min unchanged, and then removing a sets min to a.
			if (entry.getPrev() == header) {
				min = e;
			}

			entry.getPrev().setNext(entry.getNext());
			entry.getNext().setPrev(entry.getPrev());
			entryMap.remove(e);

			full.signal();
		} finally {
			lock.unlock();
		}
	}

	public void pushHeartBeatElement(E e) {
		try {
			lock.lock();
			// A heartbeat sets min only when nothing is pending, so it never moves min past an
			// unfinished element.
			if (header.getNext().equals(header)) {
				min = e;
			}
		} finally {
			lock.unlock();
		}
	}

	public E getMin() {
		return min;
	}

	public void setMin(E min) {
		this.min = min;
	}
}
