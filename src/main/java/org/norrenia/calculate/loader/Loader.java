/*
 * Finds compiled classes in a "class" directory and loads them through one shared DyClassLoader.
 * load(ParserContext) scans that directory and registers each class as an MVEL import.
 * load(String) maps a name to its .class file. invoke loads a class, builds an instance and calls
 * a method on it by name. Because the loader field is static, every Loader call shares the classes
 * already defined.
 */
package org.norrenia.calculate.loader;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.norrenia.common.util.JarTool;
import org.norrenia.datasource.util.StringUtil;
import org.mvel2.ParserContext;

public class Loader {
	/**
	 * One loader for the whole process, so a class name loaded once comes back from the cache on
	 * every later load.
	 */
	private static DyClassLoader dyClassLoader = new DyClassLoader();

	private static Loader loader = null;

	private Loader() {

	}

	public static Loader getInstance() {
		if (loader == null) {
			loader = new Loader();
		}
		return loader;
	}

	public void load(ParserContext context) throws IOException, ClassNotFoundException {
		String className = null;
		Class loadClass = null;
		// 获得路径参数
		String classDir = new File(JarTool.getJarDir()).getParent() + File.separator + "class";
		File file = new File(classDir);
		if (file.exists() && file.canRead()) {
			// 读取路径下的文件
			File[] classList = file.listFiles();
			for (File eachClass : classList) {
				// 过滤掉非class文件
				if (eachClass.isFile() && eachClass.getName().endsWith(".class")) {
					// 得到类名
					className = eachClass.getName().substring(0, eachClass.getName().length() - 6);
					// 加载进MVEL中
					loadClass = this.load(className);
					// hasImport keeps a name from being registered twice when this method runs
					// more than once.
					if (!context.hasImport(className)) {
						context.addImport(loadClass);
						System.out.println("动态加载类：" + className);
					}
				}
			}
		}
	}

	/**
	 * 加载classname相应的class到jvm
	 */
	public Class load(String className) throws IOException, ClassNotFoundException {
		if (!StringUtil.check(className)) {
			throw new IllegalArgumentException("loader construction param error! className:" + className);
		}
		String filePath = new File(JarTool.getJarDir()).getParent() + File.separator + "class/" + className
				+ ".class";
		Class myClass = null;
		try {
			myClass = dyClassLoader.getClassByFile(filePath, className);
			return myClass;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
	}

	/**
	 * 加载类，创建实例，并调用methodName方法
	 */
	public Object invoke(String className, String methodName, Object... args) throws IOException,
			ClassNotFoundException, InstantiationException, IllegalAccessException, InvocationTargetException {
		Class myClass = null;
		try {
			myClass = this.load(className);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		// 检查方法名是否合法
		if (!StringUtil.check(methodName)) {
			throw new RuntimeException("invoke param error! methodName:" + methodName);
		}
		try {
			// 先得到一个该类的实例对象
			Object obj = myClass.newInstance();
			// 取得要调用的方法
			Method[] methods = myClass.getMethods();
			// The first public method with a matching name wins, whatever its parameters, and
			// getMethods also lists inherited ones; newInstance still needs a no-argument
			// constructor even when the method is static.
			for (Method method : methods) {
				if (method.getName().compareTo(methodName) == 0) {
					// 进行方法的使用，参数是 对象实例，参数列表，其中参数列表为可变列表
					return method.invoke(obj, args);
				}
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
			throw e;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			throw e;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			throw e;
		}
		throw new RuntimeException("method:" + methodName + "not find!");
	}

}
