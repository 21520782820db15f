/*
 * Holds one record of five ints and four strings, set through either constructor or the setters
 * and read back through getters and toString, with no checks on any value.
 */
package com.zenritia.wind.entity;

public class UsedClass {
	private int id;
	private int soid;
	private int sid;
	private int tid;
	private int classes;
	private String tname;
	/**
	 * oclock, otime and utime are plain strings, so no time format is enforced and comparing them
	 * orders them as text.
	 */
	private String oclock;
	private String otime;
	private String utime;

	public UsedClass() {
		super();
	}

	public UsedClass(int id, int soid, int sid, int tid, int classes, String tname, String oclock, String otime, String utime) {
		this.id = id;
		this.soid = soid;
		this.sid = sid;
		this.tid = tid;
		this.classes = classes;
		this.tname = tname;
		this.oclock = oclock;
		this.otime = otime;
		this.utime = utime;
	}

	/**
	 * Omits id, which stays 0 until setId is called.
	 */
	public UsedClass(int soid, int sid, int tid, int classes, String tname, String oclock, String otime, String utime) {
		this.soid = soid;
		this.sid = sid;
		this.tid = tid;
		this.classes = classes;
		this.tname = tname;
		this.oclock = oclock;
		this.otime = otime;
		this.utime = utime;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSoid() {
		return soid;
	}

	public void setSoid(int soid) {
		this.soid = soid;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getClasses() {
		return classes;
	}

	public void setClasses(int classes) {
		this.classes = classes;
	}

	public String getTname() {
		return tname;
	}

	public void setTname(String tname) {
		this.tname = tname;
	}

	public String getOclock() {
		return oclock;
	}

	public void setOclock(String oclock) {
		this.oclock = oclock;
	}

	public String getOtime() {
		return otime;
	}

	public void setOtime(String otime) {
		this.otime = otime;
	}

	public String getUtime() {
		return utime;
	}

	public void setUtime(String utime) {
		this.utime = utime;
	}

	@Override
	public String toString() {
		// String fields are quoted, so a null tname prints as tname='null'.
		return "UsedClass{" +
				"id=" + id +
				", soid=" + soid +
				", sid=" + sid +
				", tid=" + tid +
				", classes=" + classes +
				", tname='" + tname + '\'' +
				", oclock='" + oclock + '\'' +
				", otime='" + otime + '\'' +
				", utime='" + utime + '\'' +
				'}';
	}
}
