/*
 * Records the annotation types on a reflected element once, at construction. hasAnnotation then
 * answers from that set by exact annotation class, without reflecting again.
 */
package com.dorsatec.utils.reflection;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.util.HashSet;
import java.util.Set;

public class Base {
  public AnnotatedElement type;
  public Set<Class> annotations = new HashSet<>();

  public Base(AnnotatedElement type) {
    this.type = type;
    if (this.type.getAnnotations() != null){
      for (Annotation annotation : this.type.getAnnotations()) {
        annotations.add(annotation.annotationType());
      }
    }
  }

  public boolean hasAnnotation(Class<? extends Annotation> annotation) {
    return annotations.contains(annotation);
  }
}
