/*
 * Runnable that builds a ProcessLoader for the stored class name and passes it to
 * CauldronFireStarter.notifyLibStarted; if loading or lookup fails, it only logs a warning.
 */
package com.veldano.override.cauldron;

final class ProcessLoaderTask implements Runnable{
		final String presetClassName;
		ProcessLoaderTask(String className){
			presetClassName = className;
		}
		
		@Override
		public void run() {
			try {
				CauldronFireStarter.notifyLibStarted(new ProcessLoader(presetClassName));
			} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
					| SecurityException e) {
				CauldronFireStarter.logger.warn(CauldronStrings.text(""),e);
			}
		}
	}
