package ch.hsr.ifs.repara.utils.helpers;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Lifts calls that may throw into functions and consumers for streams: a call that throws gives no
 * value, or is passed over.
 */
public class BetterOptional {

   @FunctionalInterface
   public interface ThrowingFunction<T, R> {
      R apply(T t) throws Exception;
   }

   @FunctionalInterface
   public interface ThrowingConsumer<T> {
      void accept(T t) throws Exception;
   }

   public static <T, R> Function<T, Optional<R>> exceptionsCaught(ThrowingFunction<T, R> function) {
      return t -> {
         try {
            return Optional.ofNullable(function.apply(t));
         } catch (Exception e) {
            return Optional.empty();
         }
      };
   }

   public static <T, R> Function<T, Stream<R>> toStream(Function<T, Optional<R>> function) {
      return t -> function.apply(t).map(Stream::of).orElseGet(Stream::empty);
   }

   public static <T> Consumer<T> catchAny(ThrowingConsumer<T> consumer) {
      return t -> {
         try {
            consumer.accept(t);
         } catch (Exception e) {
            // passed over, as the callers expect
         }
      };
   }
}
