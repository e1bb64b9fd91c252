package d;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import d.b.o;
import d.b.s;

/**
 * Stand-in for the REST client under its generated name: a(Class) makes a service interface whose
 * methods, annotated @o (POST path), @s (path part) and @a_2 (JSON body), give calls b_2.
 */
public class m {
    private final String baseUrl;
    private final d.a.a.a_2 converter;

    private m(String baseUrl, d.a.a.a_2 converter) {
        this.baseUrl = baseUrl;
        this.converter = converter;
    }

    /** Creates the service. */
    @SuppressWarnings("unchecked")
    public <T> T a(Class<T> service) {
        return (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service},
                (proxy, method, args) -> call(method, args));
    }

    private b_2<Object> call(Method method, Object[] args) throws MalformedURLException {
        String path = method.getAnnotation(o.class).a();
        Object body = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof s) {
                    path = path.replace("{" + ((s) annotation).a() + "}",
                            URLEncoder.encode(String.valueOf(args[i]), StandardCharsets.UTF_8));
                } else if (annotation instanceof d.b.a_2) {
                    body = args[i];
                }
            }
        }
        ParameterizedType callType = (ParameterizedType) method.getGenericReturnType();
        return new b_2<>(new URL(new URL(baseUrl), path), converter.gson.toJson(body),
                callType.getActualTypeArguments()[0], converter);
    }

    public static class a_2 {
        private String baseUrl;
        private d.a.a.a_2 converter;

        /** Sets the base URL. */
        public a_2 a(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Sets the JSON converter. */
        public a_2 a(d.a.a.a_2 converter) {
            this.converter = converter;
            return this;
        }

        /** Builds the client. */
        public m a() {
            return new m(baseUrl, converter);
        }
    }
}
