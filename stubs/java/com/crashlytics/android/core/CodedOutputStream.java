/*
 * Stand-in for Crashlytics' com.crashlytics.android.core.CodedOutputStream (not served): the
 * protobuf writer unnamed.CrashReportEncoder calls. The encoding is handed on to protobuf-java's
 * com.google.protobuf.CodedOutputStream, so each size method agrees with its write method.
 */
package com.crashlytics.android.core;

import java.io.IOException;
import java.io.OutputStream;

import unnamed.ProtoString;

/**
 * Write methods and their size counterparts:
 * a(int, ProtoString) bytes field, size b(int, ProtoString);
 * a(int, long) uint64, size b(int, long);
 * a(int, boolean) bool, size b(int, boolean);
 * a(int, float) float, size b(int, float);
 * a(int, int) uint32, size d(int, int);
 * b(int, int) enum, size e(int, int);
 * c(int, int) sint32, size f(int, int);
 * g(int, int) tag of field and wire type, size j(int);
 * k(int) a length as a varint, size l(int).
 * Output is buffered until flush.
 */
public final class CodedOutputStream {
	
	private final com.google.protobuf.CodedOutputStream output;
	
	public CodedOutputStream(OutputStream outputStream) {
		this.output = com.google.protobuf.CodedOutputStream.newInstance(outputStream);
	}
	
	public void flush() throws IOException {
		output.flush();
	}
	
	public void a(int fieldNumber, ProtoString value) throws IOException {
		output.writeByteArray(fieldNumber, value.toByteArray());
	}
	
	public void a(int fieldNumber, long value) throws IOException {
		output.writeUInt64(fieldNumber, value);
	}
	
	public void a(int fieldNumber, boolean value) throws IOException {
		output.writeBool(fieldNumber, value);
	}
	
	public void a(int fieldNumber, float value) throws IOException {
		output.writeFloat(fieldNumber, value);
	}
	
	public void a(int fieldNumber, int value) throws IOException {
		output.writeUInt32(fieldNumber, value);
	}
	
	public void b(int fieldNumber, int value) throws IOException {
		output.writeEnum(fieldNumber, value);
	}
	
	public void c(int fieldNumber, int value) throws IOException {
		output.writeSInt32(fieldNumber, value);
	}
	
	public void g(int fieldNumber, int wireType) throws IOException {
		output.writeTag(fieldNumber, wireType);
	}
	
	public void k(int value) throws IOException {
		output.writeUInt32NoTag(value);
	}
	
	public static int b(int fieldNumber, ProtoString value) {
		return com.google.protobuf.CodedOutputStream.computeByteArraySize(fieldNumber, value.toByteArray());
	}
	
	public static int b(int fieldNumber, long value) {
		return com.google.protobuf.CodedOutputStream.computeUInt64Size(fieldNumber, value);
	}
	
	public static int b(int fieldNumber, boolean value) {
		return com.google.protobuf.CodedOutputStream.computeBoolSize(fieldNumber, value);
	}
	
	public static int b(int fieldNumber, float value) {
		return com.google.protobuf.CodedOutputStream.computeFloatSize(fieldNumber, value);
	}
	
	public static int d(int fieldNumber, int value) {
		return com.google.protobuf.CodedOutputStream.computeUInt32Size(fieldNumber, value);
	}
	
	public static int e(int fieldNumber, int value) {
		return com.google.protobuf.CodedOutputStream.computeEnumSize(fieldNumber, value);
	}
	
	public static int f(int fieldNumber, int value) {
		return com.google.protobuf.CodedOutputStream.computeSInt32Size(fieldNumber, value);
	}
	
	public static int j(int fieldNumber) {
		return com.google.protobuf.CodedOutputStream.computeTagSize(fieldNumber);
	}
	
	public static int l(int value) {
		return com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(value);
	}
	
}
