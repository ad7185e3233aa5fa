/*
 * Describes a method call that can be serialised and later run on a local object. After reading, a
 * caller sets a target and calls invoke. invoke resolves the method by reflection from the
 * parameters' values. When the call returns a non-null value, it builds a second BMInvoke named
 * after the return method, with that value as its single parameter, and the caller fetches it with
 * getReturnableInvoke. The target and the returnable invoke are transient and are not written by
 * writeExternal.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.service.ReflectionUtils;
import org.slf4j.Logger;

/**
 * A method call: the method's name, the name of the method that takes its result, and its parameters. Invoked on a
 * target by reflection.
 */
public class BMInvoke implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 4411290612285730311L;

	private static Logger log = Red5LoggerFactory.getLogger(BMInvoke.class);

	private static final short CLASS_ID = 4;

	private String methodName;

	private String returnMethodName;

	private List<BMParameter> params = new ArrayList<BMParameter>();

	/**
	 * Set only on the side that runs the call; invoke returns at once while it is null.
	 */
	private transient Object target;

	private transient BMInvoke returnableInvoke;

	public BMInvoke() {

	}

	public BMInvoke(String methodName) {
		this.methodName = methodName;
	}

	public BMInvoke(String methodName, BMParameter[] params) {
		this.methodName = methodName;
		for (BMParameter param : params) {
			this.params.add(param);
		}
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getReturnMethodName() {
		return returnMethodName;
	}

	public void setReturnMethodName(String returnMethodName) {
		this.returnMethodName = returnMethodName;
	}

	public BMParameter[] getParams() {
		return params.toArray(new BMParameter[params.size()]);
	}

	public void addParameter(BMParameter param) {
		params.add(param);
	}

	public void setTarget(Object target) {
		this.target = target;
	}

	/**
	 * Calls the method of this name on the target with the parameters' values. A result is kept as the returnable
	 * invoke, addressed to the return method.
	 */
	public void invoke() {
		// Cleared first, so a call that is skipped, fails or returns null never leaves an earlier
		// call's result behind.
		returnableInvoke = null;
		if (target == null || methodName == null) {
			return;
		}
		Object[] args = new Object[params.size()];
		for (int i = 0; i < args.length; i++) {
			// A null parameter entry passes null as its argument instead of failing.
			args[i] = (params.get(i) != null) ? params.get(i).getValue() : null;
		}
		// The exact-type match is tried first, and the list-parameter match only when that finds
		// nothing. Element 0 of the result is used as the Method and element 1 as the argument
		// array actually passed to it.
		Object[] found = ReflectionUtils.findMethodWithExactParameters(target, methodName, args);
		if (found == null || found[0] == null) {
			found = ReflectionUtils.findMethodWithListParameters(target, methodName, args);
		}
		if (found == null || found[0] == null) {
			log.debug("No method {} with {} parameters on {}", methodName, args.length, target);
			return;
		}
		try {
			Object result = ((Method) found[0]).invoke(target, (Object[]) found[1]);
			if (result != null) {
				// A call returning 5, with "onResult" as the return method name, yields an invoke
				// of "onResult" with one parameter holding 5.
				returnableInvoke = new BMInvoke(returnMethodName, new BMParameter[] { new BMParameter(result) });
			}
		} catch (Exception e) {
			log.warn("Invoke of {} failed", methodName, e);
		}
	}

	public BMInvoke getReturnableInvoke() {
		return returnableInvoke;
	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		methodName = in.readUTF();
		returnMethodName = in.readUTF();
		int count = in.readInt();
		// A negative count, or one above the number of bytes left, is refused before the list is
		// sized.
		if (count < 0 || count > in.getBuffer().remaining()) {
			throw new IOException("Invalid parameter count: " + count);
		}
		params = new ArrayList<BMParameter>(count);
		while (count-- > 0) {
			params.add((BMParameter) in.readObject());
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(methodName);
		out.writeUTF(returnMethodName);
		out.writeInt(params.size());
		for (BMParameter param : params) {
			out.writeObject(param);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

}
