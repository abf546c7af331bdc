/*
 * Turns raw class-file bytes into Class objects inside one custom loader. getClassByFile first
 * returns any class this loader already defined under the given name; otherwise it reads the file
 * into a fixed buffer and passes the bytes to defineClassByName with a null name, so the JVM takes
 * the name from the bytes. A loader defines each name once, so a changed file under an already
 * loaded name is not picked up.
 */
package org.norrenia.calculate.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.norrenia.datasource.util.StringUtil;

public class DyClassLoader extends ClassLoader {

	/**
	 * 根据class的名字，data和data中一个数据的特定范围来定义class in this class loader
	 * 
	 * 
	 * 校验类，并把字节码转换成Class类型，只需要校验一次即可
	 * 
	 * @param name
	 *            class的名字，如果需要持久化，则需要保证class的名字和参数data对应的.class文件中的类名保持一致。如果要动态加载，此处需要写为null否则会出错
	 * @param b
	 *            class文件的二进制bytes
	 * @param off
	 *            本class数据 从data中的off位置开始
	 * @param len
	 *            本class数据一共有多长
	 */
	public Class defineClassByName(String name, byte[] b, int off, int len) {
		//做一下参数检查
		if (b == null || len <= 0 || off < 0) {
			throw new IllegalArgumentException("defineClassByName param error.");
		}
		//类验证，加载
		return super.defineClass(name, b, off, len);
	}

	/**
	 * 根据文件的路径，加载一个class in this class loader
	 * 
	 * @param fileName
	 *            class文件的路径，可使用相对路径或绝对路径
	 * @return 加载与这个name关联的类
	 * @throws IOException
	 */
	public Class getClassByFile(String fileName, String className) throws IOException {
		if (!StringUtil.check(fileName) && !StringUtil.check(className)) {
			throw new IllegalArgumentException("getClassByFile param error.");
		}
		Class myClass = null;
		/*
		 * 如果所要加载的类与现存类同名，则无法加载新定义的类。 到目前为止，我们还需要复用类名。如果我们想要不同的类，而不考虑性能，
		 * 那么就可以使用随机数来产生不同的名字，这样就能够区分出不同的类
		 */
		//如果这个类名的class已经加载，则直接返回该版本的class
		//已经加载的类，不允许重名加载，若文件和类都没变，则不需要重新加载
		myClass = findLoadedClass(className);
		if (myClass != null) {
			return myClass;
		}
		File file = new File(fileName);
		if (!file.exists()) {
			throw new RuntimeException("file:" + fileName + "is not exist!");
		}
		// At most maxFileSize (1024000) bytes are read: once offSet reaches the buffer length the
		// read asks for zero bytes, returns 0 and ends the loop.
		byte[] bytes = new byte[maxFileSize];
		FileInputStream fis = null;
		try {
			/********* 读取文件 *********/
			fis = new FileInputStream(file);
			int n, offSet = 0, readLength;
			/*
			 * 将文件内容存入data当中 如果没有读完，则文件内容的一部分存入了data，执行defineClassByName验证是会出错的
			 */
			while ((n = fis.read(bytes, offSet, bytes.length - offSet)) > 0) {
				offSet += n;
			}
			readLength = offSet;
			/********* 类加载 + 载入后执行一次resolve功能 *********/
			myClass = defineClassByName(null, bytes, 0, readLength);//实际传入的name==null，因为此时不需要持久存储了也就不需要对应文件中的类名了
			/*
			 * 加载类后，默认情况下不连接。在下次new Object时连接，或者执行
			 * Class.loadClass(String)方法类时，对类进行连接（校验、准备、解析），所有默认加载方式最终都是通过findClass()方法
			 * 进行加载类，如果在findClass()方法后再执行连接类的方法，实际上是执行两次连接。
			 */
			loadClass(myClass.getName());
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("io error:" + e.getMessage());
			throw e;
		}
		
		finally {
			if (fis != null) {
				fis.close();
			}
			// 出现异常时同样返回当前结果（可能为null）
			return myClass;
		}
	}

	private static final int maxFileSize = 1024000;
}
