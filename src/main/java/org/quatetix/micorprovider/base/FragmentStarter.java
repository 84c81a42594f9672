/*
 * Static helpers that push a fragment into a container through a FragmentManager and pop it off
 * again. Every start overload funnels into the seven-argument startFragment, which defaults the
 * container to R.id.main, stores a back-stack name in the fragment's arguments, always adds the
 * transaction to the back stack and runs it at once. The finish methods pop either the top entry
 * or everything down to a named entry.
 */
package org.quatetix.micorprovider.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.quatetix.micorprovider.R;

public class FragmentStarter {
	public static void finishFragment(FragmentManager fm) {
		if (fm != null) {
			fm.popBackStackImmediate();
		}
	}

	public static void finishFragment(FragmentManager fm, String stackName) {
		if (fm != null) {
			// POP_BACK_STACK_INCLUSIVE also removes the entry named stackName itself, not only the
			// entries above it.
			fm.popBackStackImmediate(stackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public static void startFragment(FragmentManager fm, Fragment fragment, Bundle args) {
		startFragment(fm, fragment, R.id.main, args, null, null, true);
	}

	public static void startFragment(FragmentManager fm, Fragment fragment, String stackName) {
		startFragment(fm, fragment, R.id.main, null, null, stackName, true);
	}

	public static void startFragment(FragmentManager fm, Fragment fragment, String stackName,
			boolean addStack) {
		startFragment(fm, fragment, R.id.main, null, null, stackName, addStack);
	}

	public static void startFragment(FragmentManager fm, Fragment fragment, String tag,
			String stackName, boolean addStack) {
		startFragment(fm, fragment, R.id.main, null, tag, stackName, addStack);
	}

	public static void startFragment(FragmentManager fm, Fragment fragment) {
		startFragment(fm, fragment, R.id.main, null, null, null, true);
	}

	public static void startFragment(FragmentManager fm, Fragment fragment, int containerViewId,
			Bundle args, String tag, String stackName, boolean addStack) {
		if (fm != null) {

			FragmentTransaction transaction = fm.beginTransaction();
			if (args == null) {
				args = new Bundle();
			}
			if (stackName == null) {
				// Without a given name, one is built from the current time in milliseconds
				// followed by the fragment's hash code, so time 1000 and hash 42 give "100042"; it
				// is still stored and used for the back stack.
				stackName = "" + System.currentTimeMillis() + fragment.hashCode();
			}
			args.putString("fragment.stackName", stackName);
			fragment.setArguments(args);
			// addStack only chooses the open transition; the transaction is added to the back
			// stack either way.
			if (addStack) {
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			}
			transaction.add(containerViewId, fragment, tag);

			transaction.addToBackStack(stackName);
			transaction.commitAllowingStateLoss();
			// Running pending transactions right away means the fragment is attached by the time
			// this method returns.
			fm.executePendingTransactions();
		}
	}
}
