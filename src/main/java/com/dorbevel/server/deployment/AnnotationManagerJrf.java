/*
 * Collects, for one class at a time, the annotated fields and methods declared on it and on its
 * superclasses up to Object, split into instance and static lists. The lists are cached in four
 * maps keyed by class name. Each getter first calls parse, which fills all four lists once per
 * class and skips the work on later calls. The getters then return those cached lists themselves,
 * never null.
 */
package com.dorbevel.server.deployment;

import com.dorbevel.util.ClassUtilsJrf;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnnotationManagerJrf
{

  /**
   * initialize adds entries for a class to all four maps together, so a key here marks a class
   * whose parse has started.
   */
  Map<String, List<Field>> fields = new HashMap<String, List<Field>>();
  Map<String, List<Method>> methods = new HashMap<String, List<Method>>();
  Map<String, List<Field>> staticFields = new HashMap<String, List<Field>>();
  Map<String, List<Method>> staticMethods = new HashMap<String, List<Method>>();
  private final String OBJECT_CLASS_NAME = Object.class.getName();
  
  public List<Field> getFields(Class clazz){
    this.parse(clazz);
    return fields.get(clazz.getName());
  }
  
  public List<Method> getMethods(Class clazz){
    this.parse(clazz);
    return methods.get(clazz.getName());
  }

  public List<Field> getStaticFields(Class clazz){
    this.parse(clazz);
    return staticFields.get(clazz.getName());
  }
  
  public List<Method> getStaticMethods(Class clazz){
    this.parse(clazz);
    return staticMethods.get(clazz.getName());
  }   
  
  protected void parse(Class clazz){
    if(isParsed(clazz)){
      return;
    }
    
    this.initialize(clazz);
    
    List<Field>  ff = fields.get(clazz.getName());
    List<Method> mm = methods.get(clazz.getName());
    List<Field>  sf = staticFields.get(clazz.getName());
    List<Method> sm = staticMethods.get(clazz.getName());
    
    Class tempC = clazz;
    
    // The walk stops at Object or at null; getSuperclass returns null for interfaces, so an
    // interface is scanned alone.
    while(tempC != null && !tempC.getName().equals(OBJECT_CLASS_NAME)){
      Field fields[] = tempC.getDeclaredFields();
      for(Field field : fields){
        if(field.getAnnotations().length > 0){
          if(Modifier.isStatic(field.getModifiers())){
            sf.add(field);
          }
          else{
            ff.add(field);
          }
        }
      }
      
      Method methods[] = tempC.getDeclaredMethods();
      for(Method method : methods){
        if(method.getAnnotations().length > 0){
          if(Modifier.isStatic(method.getModifiers())){
            // Inserting at index 0 while walking upward puts superclass methods first: B extends
            // A, with b1 on B and a1 on A, gives [a1, b1]. Fields are appended instead, so
            // subclass fields come first.
            sm.add(0, method);
          }
          else if(Modifier.isPrivate(method.getModifiers())){
            // A private method cannot be overridden, so it is kept without the override check.
            mm.add(0, method);
          } 
          // find out if the method is overridden in the subclass or not
          else if(!ClassUtilsJrf.isMethodOverridden(clazz, method))
          {
            mm.add(0, method);
          }
        }
      }
      
      // Get the superclass of "tempC".
      tempC = tempC.getSuperclass();
    }
  }
  
  protected void initialize(Class clazz){
    this.fields.put(clazz.getName(), new ArrayList<Field>());
    this.methods.put(clazz.getName(), new ArrayList<Method>());
    this.staticFields.put(clazz.getName(), new ArrayList<Field>());
    this.staticMethods.put(clazz.getName(), new ArrayList<Method>());
  }
  
  /**
   * Since initialize creates all four entries at once, finding any one means the class needs no
   * second parse.
   */
  protected boolean isParsed(Class clazz){
    if(fields.get(clazz.getName()) != null
        || methods.get(clazz.getName()) != null
        || staticFields.get(clazz.getName()) != null
        || staticMethods.get(clazz.getName()) != null){
      return true;
    }
    else{
      return false;
    }
  }
}
