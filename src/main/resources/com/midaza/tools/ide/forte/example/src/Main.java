import com.example.Address;
import com.example.Person;

/** Prints a person for each argument. */
public class Main {
    public static void main(String[] args) {
        for (int i = 0; i < args.length; i++)
            System.out.println(new Person(args[i], new Address("Hamburg")));
    }
}
