/*
 * Around closure for MobileProtectWebview's Log.d call: run takes the aspect from state[0], tag
 * and message from args, and boxes the int result.
 */
package com.brisario.hooks;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class MobileProtectWebview$AjcClosure1 extends AroundClosure {

	public MobileProtectWebview$AjcClosure1(Object[] args) {
		super(args);
	}

	@Override
	public Object run(Object[] args) {
		Object[] state = this.state;
		return Conversions.intObject(MobileProtectWebview.d_aroundBody0((MobileProtectWebview) state[0], (String) args[0], (String) args[1]));
	}
}
