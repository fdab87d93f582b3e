/*
 * Derives two 64-bit hashes from a parsed class file. computePersistentClassUID covers the
 * persistent shape: the serialVersionUID of a persistence-capable superclass, the class name, its
 * persistence-capable interfaces, and its non-static, non-transient fields.
 * computeSerialVersionUID covers the name, modifiers, interfaces, fields, static initializer,
 * constructors and methods, in the manner of Java serialization's default UID. Both write through
 * a DataOutputStream into a DigestOutputStream, so the SHA digest sees every byte, and both fold
 * the first eight digest bytes into the result.
 */
package com.midaza.tools.ptjx.enhance.builder;

import com.midaza.rt.metadata.GlobalMetaData;
import com.midaza.tools.util.bytecode.ByteCodeConstants;
import com.midaza.tools.util.bytecode.ClassInfo;
import com.midaza.tools.util.bytecode.FieldInfo;
import com.midaza.tools.util.bytecode.InnerClassesAttribute;
import com.midaza.tools.util.bytecode.InterfaceInfo;
import com.midaza.tools.util.bytecode.InvalidClassFileException;
import com.midaza.tools.util.bytecode.MethodInfo;
import com.midaza.tools.util.bytecode.MethodOrFieldInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

public class UIDRoutines implements ByteCodeConstants {

	/**
	 * These comparators are stateless and shared; sorting with them keeps the hashes independent
	 * of the order of entries in the class file.
	 */
	private static Comparator compareInterfaceByName = new CompareInterfaceByName();
	private static Comparator compareMethodOrFieldByName = new CompareMethodOrFieldByName();

	public static long computePersistentClassUID(ClassInfo classInfo, GlobalMetaData gmd) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream(512);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			DigestOutputStream dos = new DigestOutputStream(bs, md);
			DataOutputStream ps = new DataOutputStream(dos);

			String superClassName = classInfo.getSuperClassName();
			// java/lang/Object and non-persistent superclasses add nothing here; a persistent
			// superclass writes its whole serialVersionUID first, so any change to it changes this
			// UID too.
			if (superClassName != null && !superClassName.equals("java/lang/Object")) {
				if (PersistentBuilder.isPc(gmd, superClassName)) {
					ClassInfo superClassInfo = null;
					try {
						superClassInfo = classInfo.getClassInfo(superClassName);
					} catch (InvalidClassFileException e) {
						throw new BuilderException("Cannot parse: " + superClassName + ": " + e);
					}
					ps.writeLong(computeSerialVersionUID(superClassInfo));
				}
			}
			ps.writeUTF(classInfo.getClassName().replace('/', '.'));
			Object[] interfaces = classInfo.getInterfaces().asArray();
			Arrays.sort(interfaces, compareInterfaceByName);
			for (int i = 0; i < interfaces.length; i++) {
				String s = ((InterfaceInfo) interfaces[i]).toQualifiedName();
				if (s != null && (PersistentBuilder.isPc(gmd, s)))
					ps.writeUTF(s.replace('/', '.'));
			}
			Object[] fields = classInfo.getFields().asArray();
			// Unlike in computeSerialVersionUID, fields are not sorted here, so their order in the
			// class file affects the hash.
			for (int i = 0; i < fields.length; i++) {
				FieldInfo fi = (FieldInfo) fields[i];
				int flags = fi.getAccessFlags();
				if (!Modifier.isTransient(flags) && !Modifier.isStatic(flags)) {
					ps.writeUTF(fi.getName());
					ps.writeUTF(fi.getType());
				}
			}
			ps.flush();
			byte[] digest = md.digest();
			long hash = 0;
			// Digest byte i fills bits 8i to 8i+7, so the first eight bytes are read
			// little-endian; the & 255 stops sign extension, so a byte 0xFF adds 0xFF rather than
			// -1. For example, a digest starting 01 02 gives low bits 0x0201.
			for (int i = 0; i < Math.min(8, digest.length); i++) {
				hash += (long) (digest[i] & 255) << (i * 8);
			}
			return hash;
		} catch (IOException e) {
			// An IOException gives -1 instead of an exception.
			return -1;
		} catch (NoSuchAlgorithmException e) {
			// A missing SHA provider is rethrown as an unchecked SecurityException.
			throw new SecurityException(e.getMessage());
		}
	}

	public static long computeSerialVersionUID(ClassInfo classInfo) {
		ByteArrayOutputStream bs = new ByteArrayOutputStream(512);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA");
			DigestOutputStream dos = new DigestOutputStream(bs, md);
			DataOutputStream ps = new DataOutputStream(dos);
			ps.writeUTF(classInfo.getClassName().replace('/', '.'));
			// For nested classes, the InnerClasses attribute holds the modifiers as declared, and
			// the class file's own flags may differ, for example for a private nested class.
			int classMods = UIDRoutines.getOriginalAccessFlags(classInfo);
			// keep public, final, interface and abstract
			classMods = classMods & 0x611;
			// Interfaces keep the abstract bit only if they declare methods: an interface with no
			// methods, read as 0x601, is written as 0x201.
			if ((classMods & 0x200) != 0) {
				classMods &= ~0x400;
				if (classInfo.getMethods().length() > 0)
					classMods |= 0x400;
			}
			ps.writeInt(classMods);
			Object[] interfaces = classInfo.getInterfaces().asArray();
			Arrays.sort(interfaces, compareInterfaceByName);
			for (int i = 0; i < interfaces.length; i++) {
				String s = ((InterfaceInfo) interfaces[i]).toQualifiedName();
				ps.writeUTF(s.replace('/', '.'));
			}
			Object[] fields = classInfo.getFields().asArray();
			Arrays.sort(fields, compareMethodOrFieldByName);
			for (int i = 0; i < fields.length; i++) {
				FieldInfo fi = (FieldInfo) fields[i];
				int flags = fi.getAccessFlags();
				// Each field is written with its raw flags unless it is private and static, or
				// private and transient.
				if (!Modifier.isPrivate(flags) || (!Modifier.isTransient(flags) && !Modifier.isStatic(flags))) {
					ps.writeUTF(fi.getName());
					ps.writeInt(flags);
					ps.writeUTF(fi.getType());
				}
			}
			// The static initializer is written with fixed flags 8 and descriptor ()V, whatever
			// its actual flags are.
			if (hasStaticInitializer(classInfo)) {
				ps.writeUTF("<clinit>");
				// static
				ps.writeInt(8);
				ps.writeUTF("()V");
			}
			Object[] methods = getNonPrivateConstructors(classInfo);
			for (int i = 0; i < methods.length; i++) {
				MethodInfo mi = (MethodInfo) methods[i];
				String name = "<init>";
				// Class names inside descriptors are dotted, so "(Ljava/lang/String;)V" becomes
				// "(Ljava.lang.String;)V".
				String descriptor = mi.constant().idxUTF8(mi.getDescIndex()).replace('/', '.');
				ps.writeUTF(name);
				ps.writeInt(mi.getAccessFlags());
				ps.writeUTF(descriptor);
			}
			Object[] nmethods = getNonPrivateMethods(classInfo);
			for (int i = 0; i < nmethods.length; i++) {
				MethodInfo mi = (MethodInfo) nmethods[i];
				String descriptor = mi.constant().idxUTF8(mi.getDescIndex()).replace('/', '.');
				ps.writeUTF(mi.getName());
				ps.writeInt(mi.getAccessFlags());
				ps.writeUTF(descriptor);
			}
			ps.flush();
			byte[] digest = md.digest();
			long hash = 0;
			for (int i = 0; i < Math.min(8, digest.length); i++) {
				hash += (long) (digest[i] & 255) << (i * 8);
			}
			return hash;
		} catch (IOException e) {
			return -1;
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException(e.getMessage());
		}
	}

	/**
	 * Every entry has the name <init>, so the sort orders them by descriptor alone.
	 */
	private static Object[] getNonPrivateConstructors(ClassInfo classInfo) {
		Vector v = new Vector();
		Enumeration e = classInfo.getMethods().elements();
		while (e.hasMoreElements()) {
			MethodInfo mi = (MethodInfo) e.nextElement();
			// 2 = private
			if (mi.getName().equals("<init>") && (mi.getAccessFlags() & 2) == 0)
				v.add(mi);
		}
		Object[] res = v.toArray();
		Arrays.sort(res, compareMethodOrFieldByName);
		return res;
	}

	/**
	 * Collects methods that are neither constructors nor the static initializer and lack the
	 * private bit, sorted by name and then descriptor.
	 */
	private static Object[] getNonPrivateMethods(ClassInfo classInfo) {
		Vector v = new Vector();
		Enumeration e = classInfo.getMethods().elements();
		while (e.hasMoreElements()) {
			MethodInfo mi = (MethodInfo) e.nextElement();
			// 2 = private
			if ((!mi.getName().equals("<init>") && !mi.getName().equals("<clinit>")) && (mi.getAccessFlags() & 2) == 0)
				v.add(mi);
		}
		Object[] res = v.toArray();
		Arrays.sort(res, compareMethodOrFieldByName);
		return res;
	}

	private static int getOriginalAccessFlags(ClassInfo classInfo) {
		String className = classInfo.getClassName();
		InnerClassesAttribute innerClassesAttr = classInfo.getInnerClassesAttribute();
		if (innerClassesAttr != null && className.indexOf("$") != -1) {
			// The short name is everything after the first '$', so "a/B$C$D" gives "C$D"; a result
			// of -1 from the attribute falls back to the class's own flags.
			String shortName = className.substring(className.indexOf("$") + 1);
			int flags = innerClassesAttr.getAccessFlags(shortName);
			if (flags != -1)
				return flags;
		}
		return classInfo.getAccessFlags();
	}

	private static boolean hasStaticInitializer(ClassInfo classInfo) {
		Enumeration e = classInfo.getMethods().elements();
		while (e.hasMoreElements()) {
			MethodInfo mi = (MethodInfo) e.nextElement();
			if (mi.getName().equals("<clinit>"))
				return true;
		}
		return false;
	}

	private static class CompareInterfaceByName implements Comparator {
		public int compare(Object arg0, Object arg1) {
			InterfaceInfo i0 = (InterfaceInfo) arg0;
			InterfaceInfo i1 = (InterfaceInfo) arg1;
			return (i0.toQualifiedName().compareTo(i1.toQualifiedName()));
		}
	}

	private static class CompareMethodOrFieldByName implements Comparator {
		public int compare(Object i0, Object i1) {
			MethodOrFieldInfo m0 = (MethodOrFieldInfo) i0;
			MethodOrFieldInfo m1 = (MethodOrFieldInfo) i1;
			int res = m0.getName().compareTo(m1.getName());
			if (res == 0)
				res = m0.constant().idxUTF8(m0.getDescIndex()).compareTo(m1.constant().idxUTF8(m1.getDescIndex()));
			return res;
		}
	}
}
