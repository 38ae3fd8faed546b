/*
 * Written by hand in the form the aidl tool generates (there is no aidl tool in this build) from:
 *
 * package com.daldeno.blecare;
 * interface IStepsInterface {
 *     long getLastTime();
 *     long getLastStep();
 *     String getStepData();
 *     long getDayStep(String day);
 *     long getTimeStep(String date);
 *     long getNowHourStep();
 *     boolean nowDataIsExist();
 * }
 */
package com.daldeno.blecare;
/**
 * Step queries that one process can answer for another over a Binder; each method may throw
 * RemoteException when the call crosses processes.
 */
public interface IStepsInterface extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.daldeno.blecare.IStepsInterface
{
/**
 * Sent as the interface token with every call and checked by enforceInterface, so both sides must
 * use this exact string; queryLocalInterface also looks objects up by it.
 */
private static final java.lang.String DESCRIPTOR = "com.daldeno.blecare.IStepsInterface";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registers this object under DESCRIPTOR so that asInterface in the same process finds it through
// queryLocalInterface and calls it directly.
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.daldeno.blecare.IStepsInterface interface,
 * generating a proxy if needed.
 */
public static com.daldeno.blecare.IStepsInterface asInterface(android.os.IBinder obj)
{
// A null binder, for example from a service that is not bound, gives no interface.
if ((obj==null)) {
return null;
}
// A binder living in this process returns the Stub itself, so calls skip parceling; one from
// another process returns null here and gets wrapped in a Proxy.
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
if (((iin!=null)&&(iin instanceof com.daldeno.blecare.IStepsInterface))) {
return ((com.daldeno.blecare.IStepsInterface)iin);
}
return new com.daldeno.blecare.IStepsInterface.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
/**
 * Runs on a Binder thread for each incoming call: picks the method by code, checks the token,
 * reads arguments in the order the Proxy wrote them, then writes "no exception" followed by the
 * result, which the Proxy reads back in that same order.
 */
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
// Answers a descriptor query with the interface name instead of running a method.
case INTERFACE_TRANSACTION:
{
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_getLastTime:
{
data.enforceInterface(DESCRIPTOR);
long _result = this.getLastTime();
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_getLastStep:
{
data.enforceInterface(DESCRIPTOR);
long _result = this.getLastStep();
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_getStepData:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _result = this.getStepData();
reply.writeNoException();
reply.writeString(_result);
return true;
}
case TRANSACTION_getDayStep:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
long _result = this.getDayStep(_arg0);
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_getTimeStep:
{
data.enforceInterface(DESCRIPTOR);
java.lang.String _arg0;
_arg0 = data.readString();
long _result = this.getTimeStep(_arg0);
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_getNowHourStep:
{
data.enforceInterface(DESCRIPTOR);
long _result = this.getNowHourStep();
reply.writeNoException();
reply.writeLong(_result);
return true;
}
case TRANSACTION_nowDataIsExist:
{
data.enforceInterface(DESCRIPTOR);
boolean _result = this.nowDataIsExist();
reply.writeNoException();
// Booleans travel as ints, 1 for true and 0 for false; the Proxy reads any nonzero value as true.
reply.writeInt(((_result)?(1):(0)));
return true;
}
}
// Codes not matched above go to Binder, which handles its own system codes and returns false for
// the rest.
return super.onTransact(code, data, reply, flags);
}
/**
 * Client side used when the binder lives in another process: each method packs its call into a
 * Parcel, sends it and unpacks the reply.
 */
private static class Proxy implements com.daldeno.blecare.IStepsInterface
{
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public long getLastTime() throws android.os.RemoteException
{
// Parcels come from a pool and go back in the finally block, even when transact or readException
// throws.
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
// Flags 0 makes the call synchronous: this thread blocks until the remote onTransact has filled
// the reply.
mRemote.transact(Stub.TRANSACTION_getLastTime, _data, _reply, 0);
// Rethrows an exception the remote side wrote into the reply in place of a result.
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long getLastStep() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_getLastStep, _data, _reply, 0);
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public java.lang.String getStepData() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
java.lang.String _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_getStepData, _data, _reply, 0);
_reply.readException();
_result = _reply.readString();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long getDayStep(java.lang.String day) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
// The day string is the only argument and must follow the token, since onTransact reads them in
// that order.
_data.writeString(day);
mRemote.transact(Stub.TRANSACTION_getDayStep, _data, _reply, 0);
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long getTimeStep(java.lang.String date) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeString(date);
mRemote.transact(Stub.TRANSACTION_getTimeStep, _data, _reply, 0);
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public long getNowHourStep() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
long _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_getNowHourStep, _data, _reply, 0);
_reply.readException();
_result = _reply.readLong();
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
@Override public boolean nowDataIsExist() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
android.os.Parcel _reply = android.os.Parcel.obtain();
boolean _result;
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_nowDataIsExist, _data, _reply, 0);
_reply.readException();
_result = (0!=_reply.readInt());
}
finally {
_reply.recycle();
_data.recycle();
}
return _result;
}
}
/**
 * Codes count up from FIRST_CALL_TRANSACTION in declaration order; the Proxy and onTransact must
 * agree, so reordering or inserting a method here changes which method a caller built with the
 * other list reaches.
 */
static final int TRANSACTION_getLastTime = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_getLastStep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_getStepData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_getDayStep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_getTimeStep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_getNowHourStep = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_nowDataIsExist = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
}
/**
 * The Proxy raises RemoteException when the remote process dies or the transaction fails.
 */
public long getLastTime() throws android.os.RemoteException;
public long getLastStep() throws android.os.RemoteException;
public java.lang.String getStepData() throws android.os.RemoteException;
public long getDayStep(java.lang.String day) throws android.os.RemoteException;
public long getTimeStep(java.lang.String date) throws android.os.RemoteException;
public long getNowHourStep() throws android.os.RemoteException;
public boolean nowDataIsExist() throws android.os.RemoteException;
}
