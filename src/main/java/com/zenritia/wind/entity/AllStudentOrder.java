/*
 * Carries one student order between screens as a Serializable intent extra. OrderCommentActivity
 * reads it under "ALL_STUDENT_ORDER" and uses its soid and teacher name. It is a plain bean with
 * no logic. sid, students, workYears and status have setters but no getters, so nothing outside
 * the class can read them.
 */
package com.zenritia.wind.entity;

import java.io.Serializable;

/**
 * One order of the student (class-hour or ordinary), as the order lists read it from the server
 * and pass it on between the order screens.
 */
public class AllStudentOrder implements Serializable {

	/**
	 * Pinned so that changing the fields does not change the stream version id that
	 * deserialization checks.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The comment screen posts and broadcasts this value to identify the order.
	 */
	private int soid;
	private int sid;
	private int tid;
	private int students;
	private int processStatus;
	private int payType;
	private String orderNo;
	private String teacherName;
	private String workYears;
	private String teacherSex;
	private String teacherLicence;
	private String teacherIcon;
	private String orderTime;
	private String orderSubject;
	/**
	 * The price and the times are kept as text, and this class does no arithmetic on them.
	 */
	private String orderPrice;
	private String sotime;
	private String status;
	private String payString;

	public int getSoid() {
		return soid;
	}

	public void setSoid(int soid) {
		this.soid = soid;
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

	public void setStudents(int students) {
		this.students = students;
	}

	public int getProcessStatus() {
		return processStatus;
	}

	public void setProcessStatus(int processStatus) {
		this.processStatus = processStatus;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName;
	}

	public void setWorkYears(String workYears) {
		this.workYears = workYears;
	}

	public String getTeacherSex() {
		return teacherSex;
	}

	public void setTeacherSex(String teacherSex) {
		this.teacherSex = teacherSex;
	}

	public String getTeacherLicence() {
		return teacherLicence;
	}

	public void setTeacherLicence(String teacherLicence) {
		this.teacherLicence = teacherLicence;
	}

	public String getTeacherIcon() {
		return teacherIcon;
	}

	public void setTeacherIcon(String teacherIcon) {
		this.teacherIcon = teacherIcon;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	public String getOrderSubject() {
		return orderSubject;
	}

	public void setOrderSubject(String orderSubject) {
		this.orderSubject = orderSubject;
	}

	public String getOrderPrice() {
		return orderPrice;
	}

	public void setOrderPrice(String orderPrice) {
		this.orderPrice = orderPrice;
	}

	public String getSotime() {
		return sotime;
	}

	public void setSotime(String sotime) {
		this.sotime = sotime;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPayString() {
		return payString;
	}

	public void setPayString(String payString) {
		this.payString = payString;
	}
}
