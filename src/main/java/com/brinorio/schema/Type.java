package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.ScriptError;
import com.brinorio.UUID;
import com.brinorio.data.Location;
import com.brinorio.data.ValidationError;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * The type of a value: its Java class, its text form, its protobuf form and its checks.
 */
public abstract class Type<T> {
  private Class<T> valueClass;

  protected Type(Class<T> valueClass) {
    this.valueClass = valueClass;
  }

  public Class<T> getValueClass() {
    return valueClass;
  }

  public T cast(Object value) {
    return valueClass.cast(value);
  }

  /**
   * Any Number is correct for a number type, as queries compare numbers by value.
   */
  public boolean isCorrectType(Object value) {
    return value == null || valueClass.isInstance(value)
        || (value instanceof Number && Number.class.isAssignableFrom(valueClass));
  }

  /**
   * Turns a script's value into this type's class: a Number into the number class, a script Date
   * into a Date. Any other value of the wrong class is a ScriptError.
   */
  public T checkType(Object value) throws ScriptError {
    if (value instanceof Wrapper) {
      value = ((Wrapper) value).unwrap();
    }
    if (value instanceof Number && !valueClass.isInstance(value)) {
      Number number = (Number) value;
      if (valueClass == Integer.class) {
        value = number.intValue();
      } else if (valueClass == Float.class) {
        value = number.floatValue();
      }
    } else if (value instanceof Scriptable && valueClass == Date.class) {
      value = Context.jsToJava(value, Date.class);
    }
    if (value != null && !valueClass.isInstance(value)) {
      throw new ScriptError("Expected " + this + ", received " + value);
    }
    return cast(value);
  }

  /**
   * A value of the wrong class, or a choice (or one of a set of choices) that is no option, is
   * INVALID.
   */
  public Collection<? extends ValidationError> validate(Object value) {
    boolean valid = isCorrectType(value);
    if (valid && value != null && this instanceof ChoiceType) {
      Collection<?> choices = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
      for (Object choice : choices) {
        valid = valid && ((ChoiceType) this).hasOption(choice);
      }
    }
    List<ValidationError> errors = new ArrayList<ValidationError>();
    if (!valid) {
      errors.add(new ValidationError(ValidationError.ValidationType.INVALID, "Invalid value"));
    }
    return errors;
  }

  public Variable getAttribute(String name) {
    return null;
  }

  public boolean isWritable(String name) {
    Variable attribute = getAttribute(name);
    return attribute != null && attribute.isWritable();
  }

  /**
   * The value as text, "" for null. format is type-specific and may be null.
   */
  public String format(Object value, String format) {
    return value == null ? "" : valueToString(cast(value), format);
  }

  protected abstract String valueToString(T value, String format);

  public Message.Value toPb(Object value) {
    return value == null ? null : toPbImplementation(value);
  }

  public Object fromPb(Message.Value pb) {
    return pb == null ? null : fromPbImplementation(pb);
  }

  /**
   * Writes the value by its class: text, integer, boolean, date, location or id.
   */
  protected Message.Value toPbImplementation(Object value) {
    Message.Value.Builder v = Message.Value.newBuilder();
    if (value instanceof String) {
      v.setType(Message.Value.Type.STRING).setStringValue((String) value);
    } else if (value instanceof Integer) {
      v.setType(Message.Value.Type.INTEGER).setIntValue((Integer) value);
    } else if (value instanceof Boolean) {
      v.setType(Message.Value.Type.BOOLEAN).setBoolValue((Boolean) value);
    } else if (value instanceof Date) {
      v.setType(Message.Value.Type.DATE).setIntValue(((Date) value).getTime());
    } else if (value instanceof UUID) {
      v.setType(Message.Value.Type.UUID).setUuid(ByteString.copyFrom(((UUID) value).getBytes()));
    } else if (value instanceof Location) {
      Location l = (Location) value;
      v.setType(Message.Value.Type.LOCATION).setIntValue(l.getTimestamp());
      v.addLocation(l.getLatitude()).addLocation(l.getLongitude()).addLocation(l.getAltitude())
          .addLocation(l.getHorizontalAccuracy()).addLocation(l.getVerticalAccuracy());
    }
    return v.build();
  }

  protected Object fromPbImplementation(Message.Value pb) {
    switch (pb.getType()) {
      case STRING:
        return pb.getStringValue();
      case INTEGER:
        return (int) pb.getIntValue();
      case BOOLEAN:
        return pb.getBoolValue();
      case DATE:
        return new Date(pb.getIntValue());
      case UUID:
        return UUID.from(pb.getUuid().toByteArray());
      case LOCATION:
        List<Double> l = pb.getLocationList();
        return new Location(l.get(0), l.get(1), l.get(2).floatValue(), l.get(3).floatValue(),
            l.get(4).floatValue(), pb.getIntValue());
      default:
        return null;
    }
  }
}
