/*
 * Loads a user counter task from the jar named by the custom_task_jarfile setting and installs it
 * as the executor's customTask, or clears it. Each call compares the configured path with the one
 * last handled and returns early if they are equal. Otherwise it reads the Main-Class entry from
 * the jar's manifest and instantiates that class through a new URLClassLoader under the given
 * parent.
 */
package valvadex.agent.counter.task.custom;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.counter.CounterExecutingManager;
import valvadex.agent.counter.ICounterTask;
import valvadex.util.CompareUtil;
import valvadex.util.FileUtil;
import valvadex.util.StringUtil;

public class CustomTaskLoader {

	protected static String this_jarfile;
	protected static boolean check_loaded;
	protected static URLClassLoader loader;
	public static void load(ClassLoader parent) {

		Configure conf = Configure.getInstance();
		CounterExecutingManager counterExecutor = CounterExecutingManager.getInstance();
		
		// Repeated calls with the same configured path do nothing, so the task is reloaded only
		// when the setting changes.
		if (check_loaded == true && CompareUtil.equals(this_jarfile, conf.custom_task_jarfile))
			return;

		check_loaded = true;
		this_jarfile = conf.custom_task_jarfile;
		// The task of the previous path goes, and with it its class loader.
		loader = FileUtil.close(loader);
		if (StringUtil.isEmpty(this_jarfile)) {
			counterExecutor.customTask = null;
			return; // nothing, not fail
		}
		try {
			File file = new File(this_jarfile);
			if (file.exists() == false) {
				counterExecutor.customTask = null;
				Logger.println("CustomTask load fail: " + file + " is not exist");
				return;
			}
			
			String main = getMain(file);
			if (StringUtil.isEmpty(main)) {
				counterExecutor.customTask = null;
				Logger.println("CustomTask load fail: no mainClass is defined");
				return;
			}

			URL[] urls = {file.toURI().toURL()};
			loader = new URLClassLoader(urls, parent);
			// The class must have an accessible no-argument constructor and implement
			// ICounterTask; otherwise instantiation or the cast throws and the catch clears the
			// task.
			counterExecutor.customTask = (ICounterTask) Class.forName(main, true, loader).newInstance();
			Logger.println("CustomTask load success: " + this_jarfile + " " + main);
			
		} catch (Throwable t) {
			counterExecutor.customTask = null;
			loader = FileUtil.close(loader);
			Logger.println("CustomTask load fail: " + t);
		}
	}

	private static String getMain(File jar)  {
		JarFile jarFile = null;
		try {
			jarFile = new JarFile(jar);
			// A jar without a manifest makes getManifest return null, and the resulting exception
			// is caught below and yields null.
			Attributes attr = jarFile.getManifest().getMainAttributes();
			return attr.getValue(Attributes.Name.MAIN_CLASS);
		} catch (Throwable e) {
			return null;
		} finally {
			FileUtil.close(jarFile);
		}
	}
	
}
